/*
 * Finds classes under a package that carry an annotation, directly or as a meta-annotation, by
 * reading class-file metadata first and loading only the matches.
 */
package wang.ramboll.extend.basic.util;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.util.ClassUtils;

/**
 * @description: 类扫描工具
 */
public class ClassScanUtils {

    /**
     * 扫描包及其子包下（目录与jar中）带有指定注解的类，注解作为元注解存在时同样算数（如RestController之于Controller）
     *
     * @param packageName 包名
     * @param annotation  注解
     * @return 带有该注解的类
     * @throws IOException            io异常
     * @throws ClassNotFoundException 找不到class
     */
    public static List<Class<?>> getAllClassWithAnnotationByPackageName(String packageName, Class<? extends Annotation> annotation) throws IOException, ClassNotFoundException {
        ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        MetadataReaderFactory readerFactory = new CachingMetadataReaderFactory(resolver);
        String pattern = ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX
                + ClassUtils.convertClassNameToResourcePath(packageName) + "/**/*.class";
        List<Class<?>> result = new ArrayList<>();
        for (Resource resource : resolver.getResources(pattern)) {
            // Reads the class file's metadata without loading the class, so non-matching classes
            // are never initialized.
            MetadataReader reader = readerFactory.getMetadataReader(resource);
            if (reader.getAnnotationMetadata().isAnnotated(annotation.getName())) {
                // Loaded through the resolver's class loader, the one the search ran with.
                result.add(ClassUtils.forName(reader.getClassMetadata().getClassName(), resolver.getClassLoader()));
            }
        }
        return result;
    }
}
