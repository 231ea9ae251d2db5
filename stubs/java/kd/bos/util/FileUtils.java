/*
 * Stand-in for the platform's kd.bos.util.FileUtils: cleanString gives a file path back without the control
 * characters (line breaks, NUL) that must not reach the file system; every other character is kept.
 */
package kd.bos.util;

public class FileUtils {

    private FileUtils() {
    }

    public static String cleanString(String path) {
        if (path == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(path.length());
        for (char c : path.toCharArray()) {
            if (!Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
