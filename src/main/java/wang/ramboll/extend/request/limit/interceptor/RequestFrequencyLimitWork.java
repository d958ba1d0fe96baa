package wang.ramboll.extend.request.limit.interceptor;

/**
 * @description: 请求频率限制注解拦截器的实际工作类
 */
public interface RequestFrequencyLimitWork {
    /**
     * 加锁工作
     *
     * @param key    锁的key
     * @param delay  锁的时间
     * @param maxNum 允许的获取此锁的最大数量
     * @return 是否加锁成功
     */
    boolean work(String key, long delay, long maxNum);

    /**
     * 解锁工作
     *
     * @param key 解锁标示
     * @param maxNum 允许的获取此锁的最大数量
     */
    void cancelLimit(String key, long maxNum);
}
