package wang.ramboll.extend.basic.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * @description: JSON工具
 */
public class JsonUtils {

    /**
     * 与Spring MVC一样，读取时忽略未知属性
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * 对象转JSON
     *
     * @param obj            对象
     * @param throwException 为true时转换失败抛出异常，为false时返回null
     * @return JSON字符串
     * @throws JsonProcessingException 转换失败
     */
    public static String parseObjectToJson(Object obj, boolean throwException) throws JsonProcessingException {
        try {
            return OBJECT_MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            if (throwException) {
                throw e;
            }
            return null;
        }
    }

    /**
     * JSON转对象
     *
     * @param json           JSON字符串
     * @param cls            对象类型
     * @param throwException 为true时转换失败抛出异常，为false时返回null
     * @param <T>            对象类型
     * @return 对象
     * @throws JsonProcessingException 转换失败
     */
    public static <T> T parseJsonToObject(String json, Class<T> cls, boolean throwException) throws JsonProcessingException {
        try {
            return OBJECT_MAPPER.readValue(json, cls);
        } catch (JsonProcessingException e) {
            if (throwException) {
                throw e;
            }
            return null;
        }
    }
}
