/*
 * Hashes text with MD5 and renders the digest as 32 lowercase hex digits.
 */
package cn.telvebex.gamebilling;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtil {

    /**
     * @return text的UTF-8字节的MD5，小写十六进制
     */
    public static String getMD5String(String text) {
        try {
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps leading zeros and treats the byte as unsigned, so -1 becomes "ff" and
                // 10 becomes "0a".
                md5.append(String.format("%02x", b));
            }
            return md5.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run; it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
