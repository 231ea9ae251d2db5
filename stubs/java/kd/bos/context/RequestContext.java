/*
 * Stand-in for the platform's kd.bos.context.RequestContext: the context of the current request - user
 * (setting kd.user.id, default "1"), the user's org (from bos_user), a trace id (a new one each time it is asked
 * for: its one reader, an export, is a request of its own), client type, login IP and account (the database name of
 * kd.db.url).
 */
package kd.bos.context;

import java.net.InetAddress;
import java.util.UUID;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return System.getProperty("kd.user.id", "1");
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId().trim());
    }

    public String getTraceId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The org of the current user (bos_user.FORGID), 0 when the user has none. */
    public long getOrgId() {
        return DB.query(DBRoute.base, "SELECT FORGID FROM bos_user WHERE FID = ?", new Object[] {getCurrUserId()},
            rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /** The client type: the stand-in's console is the web client. */
    public String getClient() {
        return "web";
    }

    public String getLoginIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /** The data center (account): the database name at the end of kd.db.url. */
    public String getAccountId() {
        String url = DB.getUrl();
        String path = url.contains(";") ? url.substring(0, url.indexOf(';')) : url;
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf(':')) + 1);
    }
}
