/*
 * Stand-in for the platform's kd.bos.lang.Lang: the languages, and the current user's one, read from the
 * JVM's default locale (Chinese in Taiwan/Hong Kong is zh_TW, other Chinese zh_CN, anything else en_US).
 */
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        Locale locale = Locale.getDefault();
        if ("zh".equals(locale.getLanguage())) {
            String country = locale.getCountry();
            return "TW".equals(country) || "HK".equals(country) ? zh_TW : zh_CN;
        }
        return en_US;
    }
}
