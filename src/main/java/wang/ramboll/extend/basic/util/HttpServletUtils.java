package wang.ramboll.extend.basic.util;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * @description: HttpServlet工具
 */
public class HttpServletUtils {

    /**
     * 以JSON（UTF-8）返回对象
     *
     * @param obj      返回的对象
     * @param response 响应
     * @throws IOException io异常
     */
    public static void doReturnResponseJsonObject(Object obj, HttpServletResponse response) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(JsonUtils.parseObjectToJson(obj, true));
    }
}
