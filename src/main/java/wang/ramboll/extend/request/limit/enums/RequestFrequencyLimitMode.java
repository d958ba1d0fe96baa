/*
 * Lists the request parts that can feed the limit key; each constant carries its own int code, and
 * contains tests membership by comparing those codes.
 */
package wang.ramboll.extend.request.limit.enums;

/**
 * 请求频率限制模式
 *
 */
public enum RequestFrequencyLimitMode {
    /**
     * 通过请求的URI参数作为标识限时
     */
    URI(1),
    /**
     * 通过请求的RequestBody参数作为标识限时
     */
    REQUEST_BODY(2),

    /**
     * 通过请求的request请求参数作为标识限时
     */
    REQUEST_PARAM(3),

    /**
     * 通过请求的request请求头作为标识限时
     */
    REQUEST_HEADER(4),

    /**
     * 通过请求的request的参数作为标识限时
     */
    REQUEST_ATTRIBUTE(5),
    ;

    private int mode;

    RequestFrequencyLimitMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Scans the array in order and returns on the first matching code; an empty array gives false.
     */
    public static boolean contains(RequestFrequencyLimitMode target, RequestFrequencyLimitMode[] modes) {
        for (RequestFrequencyLimitMode m : modes) {
            if (target.mode == m.mode) {
                return true;
            }
        }
        return false;
    }
}
