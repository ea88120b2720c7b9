/*
 * Turns a hex status string from the billing page into text by parsing each pair of hex digits
 * into a byte and DES-decrypting the bytes with the shared key.
 */
package cn.telvebex.gamebilling;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import java.nio.charset.StandardCharsets;

public class DesUtils {

    /**
     * 计费页面与客户端共用的DES密钥；真实页面的密钥此处未知，这里用的是本项目自己的密钥
     */
    static final String KEY = "telvebex";

    /**
     * 解密计费页面返回的状态：十六进制文本，DES/ECB/PKCS5Padding
     */
    public static String decryptRspStatus(String hex) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Each two-digit pair becomes one byte, e.g. "A5" gives -91 after the cast; a non-hex
            // digit throws NumberFormatException.
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "DES"));
        // Bad padding, or data that is not a whole number of 8-byte blocks, makes doFinal throw to
        // the caller.
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }
}
