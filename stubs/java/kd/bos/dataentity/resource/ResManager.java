/*
 * Stand-in for the platform's kd.bos.dataentity.resource.ResManager: there is one language here, so a resource
 * text is the text the code gives, formatted as String.format does when arguments are given.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
