/*
 * Holds the object written back, as JSON, when the interceptor refuses a request.
 */
package wang.ramboll.extend.request.limit.wrapper;

/**
 * @description: 请求被限制时返回给调用方的对象的包装
 */
public class LimitReturnObjWrapper {

    /**
     * 请求被限制时返回的对象
     */
    private Object obj;

    public LimitReturnObjWrapper(Object obj) {
        this.obj = obj;
    }

    public Object getObj() {
        return obj;
    }
}
