/*
 * Stand-in for the platform's kd.bos.db.DBRoute: the key of a database route; here every route goes to the
 * one database of kd.db.url, so the key is not kept.
 */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute("sys.meta");
    public static final DBRoute base = new DBRoute("sys");

    /**
     * The key is dropped here, while the platform's DBRoute keeps it to pick the database.
     */
    public DBRoute(String routeKey) {
    }
}
