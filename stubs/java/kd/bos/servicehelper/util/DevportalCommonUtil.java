/*
 * Stand-in for the platform's kd.bos.servicehelper.util.DevportalCommonUtil: how this environment manages
 * its code - by git when setting kd.env.gitmanaged is true (default false).
 */
package kd.bos.servicehelper.util;

public class DevportalCommonUtil {
    public static boolean isGitManageType() {
        return Boolean.getBoolean("kd.env.gitmanaged");
    }

    /** "git", or "" when the code is not managed. */
    public static String getCodeManageType() {
        return isGitManageType() ? "git" : "";
    }
}
