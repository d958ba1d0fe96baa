/*
 * Hex MD5 of a string's UTF-8 bytes, so equal text gives an equal lowercase digest on any
 * platform.
 */
package wang.ramboll.extend.basic.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * @description: MD5工具
 */
public class MD5Utils {

    /**
     * @param source 原文
     * @return 原文UTF-8字节的MD5（小写十六进制）
     */
    public static String MD5Encode(String source) {
        return DigestUtils.md5DigestAsHex(source.getBytes(StandardCharsets.UTF_8));
    }
}
