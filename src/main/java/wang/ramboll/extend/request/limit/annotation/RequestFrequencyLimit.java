package wang.ramboll.extend.request.limit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import wang.ramboll.extend.request.limit.enums.RequestFrequencyLimitMode;

/**
 * @description: 请求频率限制注解
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestFrequencyLimit {
    /**
     * 锁的过期时间（毫秒值)
     *
     * @return 锁的过期时间
     */
    long delay() default 1000L;

    /**
     * @return 该时间段内允许的最大的请求次数
     */
    long maxTimes() default 1L;

    /**
     * 限制模式
     *
     * @return 多种模式取交集
     */
    RequestFrequencyLimitMode[] limitMode() default {RequestFrequencyLimitMode.URI, RequestFrequencyLimitMode.REQUEST_BODY};
}
