/*
 * Stand-in for the platform's kd.bos.armor.core.util.StringUtil: blank checks on text (null or white space only).
 */
package kd.bos.armor.core.util;

public class StringUtil {

    private StringUtil() {
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
