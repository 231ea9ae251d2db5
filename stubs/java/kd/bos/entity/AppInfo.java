/*
 * Stand-in for the platform's kd.bos.entity.AppInfo: one business app (a bos_devportal_bizapp row): id,
 * number, name, DB route, developer and version.
 */
package kd.bos.entity;

public class AppInfo extends BizInfo {
    private String dbRoute;
    private String isv;
    private String version;

    public AppInfo(String id, String number, String name) {
        super(id, number, name);
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
