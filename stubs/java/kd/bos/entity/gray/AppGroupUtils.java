/*
 * Stand-in for the platform's kd.bos.entity.gray.AppGroupUtils: whether this environment is a grey-release
 * group (setting kd.env.gray, default false).
 */
package kd.bos.entity.gray;

public class AppGroupUtils {
    public static boolean isGrayGroup() {
        return Boolean.getBoolean("kd.env.gray");
    }
}
