/*
 * Stand-in for the platform's kd.bos.metadata.devportal.AppMetadata: an app's metadata - number, developer
 * and its app element (version) - made from its bos_devportal_bizapp row.
 */
package kd.bos.metadata.devportal;

import kd.bos.entity.AppInfo;

public class AppMetadata {
    private final AppInfo app;

    public AppMetadata(AppInfo app) {
        this.app = app;
    }

    public String getNumber() {
        return app.getNumber();
    }

    public String getIsv() {
        return app.getIsv();
    }

    public AppElement getAppElement() {
        return new AppElement(app.getVersion());
    }
}
