/*
 * Counts calls per key in fixed time windows held in this JVM's memory; work admits a call while
 * the count is below maxNum, and cancelLimit frees single-use locks early.
 */
package wang.ramboll.example;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wang.ramboll.extend.request.limit.interceptor.RequestFrequencyLimitWork;

/**
 * @description: 保存在本机内存中的请求频率限制，多台服务器时应换成共享的存储（如Redis）
 */
public class MemoryRequestFrequencyLimitWork implements RequestFrequencyLimitWork {

    /**
     * key -> {该时间段的结束时间, 已获取的次数}
     */
    private final Map<String, long[]> windows = new ConcurrentHashMap<>();

    @Override
    public boolean work(String key, long delay, long maxNum) {
        long now = System.currentTimeMillis();
        boolean[] isOk = {false};
        // compute runs atomically per key, so the check and the increment can't interleave. For
        // example, with delay 10000 and maxNum 3, three calls pass, a fourth before the window's
        // end is refused and not counted, and a call at or after the end starts a fresh window.
        windows.compute(key, (k, window) -> {
            if (window == null || window[0] <= now) {
                window = new long[]{now + delay, 0};
            }
            if (window[1] < maxNum) {
                window[1]++;
                isOk[0] = true;
            }
            return window;
        });
        return isOk[0];
    }

    @Override
    public void cancelLimit(String key, long maxNum) {
        // maxNum为1时是防重复提交的锁，处理完即释放；否则次数随时间段过期
        if (maxNum == 1) {
            windows.remove(key);
        }
    }
}
