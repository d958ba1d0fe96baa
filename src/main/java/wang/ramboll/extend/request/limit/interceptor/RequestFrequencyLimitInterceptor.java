/*
 * A Spring MVC interceptor that rate-limits handlers annotated with RequestFrequencyLimit, taken
 * from the method or else its declaring class. preHandle builds a text key from the chosen request
 * parts, hashes it with MD5Utils, and asks RequestFrequencyLimitWork whether the call may proceed,
 * writing the LimitReturnObjWrapper object as JSON when it may not. The hash and maxTimes are kept
 * as request attributes so that postHandle can pass them to cancelLimit after the handler returns.
 */
package wang.ramboll.extend.request.limit.interceptor;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

import wang.ramboll.extend.basic.util.HttpServletUtils;
import wang.ramboll.extend.basic.util.JsonUtils;
import wang.ramboll.extend.basic.util.MD5Utils;
import wang.ramboll.extend.request.limit.annotation.RequestFrequencyLimit;
import wang.ramboll.extend.request.limit.enums.RequestFrequencyLimitMode;
import wang.ramboll.extend.request.limit.wrapper.LimitReturnObjWrapper;

/**
 * @description: 接口请求频率限制的拦截器
 */
public class RequestFrequencyLimitInterceptor implements HandlerInterceptor {

    /**
     * Does the actual counting and releasing for each key; the interceptor only builds keys.
     */
    private RequestFrequencyLimitWork requestFrequencyLimitWork;
    private LimitReturnObjWrapper limitReturnObj;

    /**
     * 请求限制标示
     */
    private static final String LIMIT_MARK = "RAMBOLL.LIMIT_MARK";
    /**
     * 请求限制最大次数
     */
    private static final String LIMIT_MARK_MAX_TIMES = "RAMBOLL.LIMIT_MARK_MAX_TIMES";


    public RequestFrequencyLimitInterceptor(RequestFrequencyLimitWork requestFrequencyLimitWork, LimitReturnObjWrapper limitReturnObj) {
        this.requestFrequencyLimitWork = requestFrequencyLimitWork;
        this.limitReturnObj = limitReturnObj;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // The cast requires the interceptor to be mapped only to controller-method handlers.
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        Method method = handlerMethod.getMethod();
        RequestFrequencyLimit rfl = null;
        // A method-level annotation takes precedence over one on the class, and the two are never
        // combined.
        if (method.isAnnotationPresent(RequestFrequencyLimit.class)) {
            rfl = method.getAnnotation(RequestFrequencyLimit.class);
        } else {
            Class<?> cls = method.getDeclaringClass();
            if (cls.isAnnotationPresent(RequestFrequencyLimit.class)) {
                rfl = cls.getAnnotation(RequestFrequencyLimit.class);
            }
        }
        if (rfl != null) {
            // 判断限制模式
            RequestFrequencyLimitMode[] mods = rfl.limitMode();
            // Every part ends with "|": the URI comes first, then parameter parts in declaration
            // order, e.g. "/api/order|P.id=...|".
            StringBuilder source = new StringBuilder();
            if (RequestFrequencyLimitMode.contains(RequestFrequencyLimitMode.URI, mods)) {
                source.append(request.getRequestURI()).append("|");
            }
            boolean isRequestBodyMode = RequestFrequencyLimitMode.contains(RequestFrequencyLimitMode.REQUEST_BODY, mods);
            boolean isRequestParamMode = RequestFrequencyLimitMode.contains(RequestFrequencyLimitMode.REQUEST_PARAM, mods);
            boolean isRequestHeaderMode = RequestFrequencyLimitMode.contains(RequestFrequencyLimitMode.REQUEST_HEADER, mods);
            boolean isRequestAttributeMode = RequestFrequencyLimitMode.contains(RequestFrequencyLimitMode.REQUEST_ATTRIBUTE, mods);
            // Parameters are inspected only when at least one parameter-based mode is selected;
            // URI alone needs no reflection over parameters.
            boolean methodParamMode = isRequestBodyMode || isRequestParamMode || isRequestHeaderMode || isRequestAttributeMode;
            if (methodParamMode) {
                Parameter[] parameters = method.getParameters();
                for (Parameter parameter : parameters) {
                    // 处理RequestBody模式
                    if (isRequestBodyMode) {
                        RequestBody requestBody = parameter.getAnnotation(RequestBody.class);
                        if (requestBody != null) {
                            // The body is read as UTF-8, parsed into the parameter's declared type
                            // and serialized again, so the key holds the re-serialized form rather
                            // than the raw text.
                            String body = StreamUtils.copyToString(request.getInputStream(), Charset.forName("UTF-8"));
                            String data = JsonUtils.parseObjectToJson(JsonUtils.parseJsonToObject(body, parameter.getType(), true), true);
                            source.append(data).append("|");
                        }
                    }
                    // 处理RequestParam模式
                    if (isRequestParamMode) {
                        RequestParam requestParam = AnnotationUtils.getAnnotation(parameter, RequestParam.class);
                        if (requestParam != null) {
                            String paramName = requestParam.name();
                            if (StringUtils.isBlank(paramName)) {
                                // A blank name falls back to the reflected parameter name, which
                                // is a generated name like arg0 unless parameter names were kept
                                // at compile time.
                                paramName = parameter.getName();
                            }
                            source.append("P.").append(paramName).append("=").append(JsonUtils.parseObjectToJson(request.getParameter(paramName), true)).append("|");
                        }
                    }
                    // 处理RequestHeader模式
                    if (isRequestHeaderMode) {
                        RequestHeader requestHeader = AnnotationUtils.getAnnotation(parameter, RequestHeader.class);
                        if (requestHeader != null) {
                            String headerName = requestHeader.name();
                            if (StringUtils.isBlank(headerName)) {
                                headerName = parameter.getName();
                            }
                            source.append("H.").append(headerName).append(":").append(JsonUtils.parseObjectToJson(request.getHeader(headerName), true)).append("|");
                        }
                    }
                    // 处理RequestAttribute模式
                    if (isRequestAttributeMode) {
                        RequestAttribute requestAttribute = AnnotationUtils.getAnnotation(parameter, RequestAttribute.class);
                        if (requestAttribute != null) {
                            String attributeName = requestAttribute.name();
                            if (StringUtils.isBlank(attributeName)) {
                                attributeName = parameter.getName();
                            }
                            source.append("A.").append(attributeName).append("=").append(JsonUtils.parseObjectToJson(request.getAttribute(attributeName), true)).append("|");
                        }
                    }
                }
            }
            // The whole key is hashed into one string, so the key handed to work does not grow
            // with the body size.
            String md5 = MD5Utils.MD5Encode(source.toString());
            // work decides using the annotation's delay and maxTimes.
            boolean isOk = requestFrequencyLimitWork.work(md5, rfl.delay(), rfl.maxTimes());
            // The mark is stored even when the call is rejected.
            request.setAttribute(LIMIT_MARK, md5);
            request.setAttribute(LIMIT_MARK_MAX_TIMES, rfl.maxTimes());
            if (!isOk) {
                // 返回错误给调用方
                HttpServletUtils.doReturnResponseJsonObject(limitReturnObj.getObj(), response);
            }
            // Returning false stops Spring from calling the handler and postHandle, so a rejected
            // request never reaches cancelLimit.
            return isOk;
        }
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
        // Only requests that passed a limited handler in preHandle carry the mark; all others skip
        // the release.
        String limitMark = (String) request.getAttribute(LIMIT_MARK);
        if (StringUtils.isNotBlank(limitMark)) {
            // maxTimes was stored as a boxed long in preHandle, so it reads back as a Long.
            requestFrequencyLimitWork.cancelLimit(limitMark, (Long) request.getAttribute(LIMIT_MARK_MAX_TIMES));
        }
    }

    /**
     * No release happens here; cancelLimit is reached only through postHandle.
     */
    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
    }
}
