/*
 * Builds the list of request URLs whose handler methods carry RequestFrequencyLimit, by scanning
 * each given package for Controller-annotated classes and joining their class-level RequestMapping
 * paths with the method-level ones. Only method-level RequestFrequencyLimit annotations are looked
 * at here; a limit placed on a class alone yields no URLs.
 */
package wang.ramboll.extend.request.limit;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

import wang.ramboll.extend.basic.util.ClassScanUtils;
import wang.ramboll.extend.request.limit.annotation.RequestFrequencyLimit;

/**
 * @description: 请求频率限制的注解扫描器
 */
public class RequestFrequencyLimitAnnotationScanner {

    /**
     * 通过包名去扫描controller层获取带有RequestFrequencyLimit注解的方法的的URI
     *
     * @param controllerPackages controller层地址的包名
     * @return 带有RequestFrequencyLimit注解的方法的的URI
     * @throws IOException            io异常
     * @throws ClassNotFoundException 找不到class
     */
    public static List<String> scanRequestFrequencyLimitAnnotationMappingUrl(String ...controllerPackages) throws IOException, ClassNotFoundException {
        // Classes from all packages go into one list, so a class returned for two packages is
        // processed twice and its URLs appear twice.
        List<Class<?>> classList = new ArrayList<>();
        for (String controllerPackage : controllerPackages) {
            classList.addAll(ClassScanUtils
                    .getAllClassWithAnnotationByPackageName(
                            controllerPackage,
                            Controller.class
                    ));
        }
        List<String> result = new ArrayList<>();
        for (Class<?> cls : classList) {
            RequestMapping clsRM = cls.getAnnotation(RequestMapping.class);
            // getMethods covers only public methods, including inherited ones.
            Method[] methods = cls.getMethods();
            for (Method method : methods) {
                if (method.isAnnotationPresent(RequestFrequencyLimit.class)) {
                    // The merged lookup lets composed mappings such as GetMapping or PostMapping
                    // be read as RequestMapping.
                    RequestMapping methodRM = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
                    // value wins over path; if both are empty the loop below adds nothing for this
                    // method.
                    String[] methodRMPath = methodRM.value().length == 0 ? methodRM.path() : methodRM.value();
                    for (String url : methodRMPath) {
                        // A missing leading slash is added, e.g. "list" becomes "/list".
                        if (!url.startsWith("/")) {
                            url = "/" + url;
                        }
                        if (clsRM != null) {
                            String[] clsRMPath = clsRM.value().length == 0 ? clsRM.path() : clsRM.value();
                            for (String path : clsRMPath) {
                                // A trailing slash on the class path is dropped, so "/user/" plus
                                // "/list" gives "/user/list". A class path lacking a leading slash
                                // is kept as is, e.g. "user/list".
                                if (path.endsWith("/")) {
                                    path = path.substring(0, path.length() - 1);
                                }
                                // Every class path is paired with every method path, so two class
                                // paths and three method paths give six entries.
                                result.add(path + url);
                            }
                        } else {
                            result.add(url);
                        }
                    }
                }
            }
        }
        return result;
    }
}
