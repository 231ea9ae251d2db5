/*
 * Stand-in for the platform's kd.bos.dataentity.utils.StringUtils: the string checks and joins the plugins use;
 * an object is blank when it is null or its text is only white space.
 */
package kd.bos.dataentity.utils;

import java.util.Collection;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(Object obj) {
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    public static boolean equalsIgnoreCase(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
    }

    public static String join(Object[] array, String separator) {
        return array == null ? null : org.apache.commons.lang3.StringUtils.join(array, separator);
    }

    public static String join(Collection<?> collection, String separator) {
        return collection == null ? null : org.apache.commons.lang3.StringUtils.join(collection, separator);
    }
}
