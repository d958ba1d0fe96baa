/*
 * Demonstrates three limit setups: a one-at-a-time lock on submissions keyed by URI and body, a
 * per-user count keyed by query parameter, and a per-token count on one URI.
 */
package wang.ramboll.example.controller;

import java.util.Map;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import wang.ramboll.extend.request.limit.annotation.RequestFrequencyLimit;
import wang.ramboll.extend.request.limit.enums.RequestFrequencyLimitMode;

/**
 * @description: 示例controller，展示各限制模式
 */
@RestController
@RequestMapping("/order/")
public class OrderController {

    /**
     * 默认模式（URI与RequestBody）：同一订单处理完之前的重复提交被拒绝
     */
    @RequestMapping(value = "submit", method = RequestMethod.POST)
    @RequestFrequencyLimit(delay = 10000L)
    public Map<String, Object> submit(@RequestBody Map<String, Object> order) throws InterruptedException {
        // 代表耗时的处理
        Thread.sleep(3000L);
        // While the sleep runs, a repeat with the same body is refused; maxTimes defaults to 1, so
        // the memory work releases the key after handling rather than waiting out 10 seconds.
        return order;
    }

    /**
     * 同一user_id每10秒最多3次
     */
    @RequestMapping("query")
    @RequestFrequencyLimit(delay = 10000L, maxTimes = 3L, limitMode = RequestFrequencyLimitMode.REQUEST_PARAM)
    public String query(@RequestParam("user_id") String userId) {
        // Keyed by request parameters only, so a fourth call for one user_id within 10 seconds is
        // refused while other users count separately.
        return "orders of " + userId;
    }

    /**
     * 同一X-Token在该URI上每10秒最多2次
     */
    @RequestMapping("profile")
    @RequestFrequencyLimit(delay = 10000L, maxTimes = 2L, limitMode = {RequestFrequencyLimitMode.URI, RequestFrequencyLimitMode.REQUEST_HEADER})
    public String profile(@RequestHeader("X-Token") String token) {
        // The URI is part of this key, so one token's count here doesn't affect other URIs.
        return "profile of " + token;
    }
}
