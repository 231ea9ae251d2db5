/*
 * Stand-in for the platform's kd.bos.db.DBRoute: the key of a database route; here every route goes to the
 * one database of kd.db.url, the key only names it.
 */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute("sys.meta");
    public static final DBRoute base = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
