/*
 * Stand-in for the platform's kd.bos.orm.util.CollectionUtils: the emptiness check on maps.
 */
package kd.bos.orm.util;

import java.util.Map;

public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
