/*
 * Puts request limiting on the example's annotated endpoints. The controller package is scanned
 * once for the URIs of limited methods. The limiting interceptor, backed by in-memory counts and a
 * 429 response body, and the body-caching filter are then both mapped to exactly those URIs.
 */
package wang.ramboll.example;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import wang.ramboll.extend.request.limit.RequestFrequencyLimitAnnotationScanner;
import wang.ramboll.extend.request.limit.filter.RequestFrequencyLimitBodyFilter;
import wang.ramboll.extend.request.limit.interceptor.RequestFrequencyLimitInterceptor;
import wang.ramboll.extend.request.limit.wrapper.LimitReturnObjWrapper;

/**
 * @description: 在带有RequestFrequencyLimit注解的URI上注册拦截器与请求体过滤器
 */
@Configuration
public class ExampleWebConfig implements WebMvcConfigurer {

    private final List<String> limitedUrls;

    public ExampleWebConfig() throws IOException, ClassNotFoundException {
        // Runs at construction, so the list is filled before Spring calls addInterceptors or the
        // filter bean method; a scan failure stops this configuration from being created.
        limitedUrls = RequestFrequencyLimitAnnotationScanner.scanRequestFrequencyLimitAnnotationMappingUrl("wang.ramboll.example.controller");
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new RequestFrequencyLimitInterceptor(new MemoryRequestFrequencyLimitWork(),
                        new LimitReturnObjWrapper(Map.of("code", 429, "message", "Too many requests"))))
                .addPathPatterns(limitedUrls);
    }

    @Bean
    public FilterRegistrationBean<RequestFrequencyLimitBodyFilter> requestFrequencyLimitBodyFilter() {
        FilterRegistrationBean<RequestFrequencyLimitBodyFilter> bean = new FilterRegistrationBean<>(new RequestFrequencyLimitBodyFilter());
        // Same patterns as the interceptor, so every limited request has a re-readable body when
        // its key is built from the body.
        bean.setUrlPatterns(limitedUrls);
        return bean;
    }
}
