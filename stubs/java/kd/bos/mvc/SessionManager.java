/*
 * Stand-in for the platform's kd.bos.mvc.SessionManager: the current user session - its string attributes
 * and the page cache of every open page by page id (a view registers its cache when it opens).
 */
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, String> attributes = new HashMap<>();
    private final Map<String, IPageCache> pageCaches = new HashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public synchronized String get(String key) {
        return attributes.get(key);
    }

    /** The page cache of the page with this id (an empty one if the page is unknown). */
    public synchronized IPageCache getPageCache(String pageId) {
        return pageCaches.computeIfAbsent(pageId, id -> new PageCache());
    }

    public synchronized void setPageCache(String pageId, IPageCache pageCache) {
        pageCaches.put(pageId, pageCache);
    }

    public synchronized void removePageCache(String pageId) {
        pageCaches.remove(pageId);
    }
}
