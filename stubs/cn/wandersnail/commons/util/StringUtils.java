// Stand-in for the EasyBLE library (commons): string helpers.
package cn.wandersnail.commons.util;

public class StringUtils {
    // 字节转十六进制文本，如 1A A1 00
    public static String toHex(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) sb.append(separator);
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
