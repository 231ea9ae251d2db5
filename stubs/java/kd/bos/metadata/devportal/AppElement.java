/*
 * Stand-in for the platform's kd.bos.metadata.devportal.AppElement: the element of an app's metadata that
 * holds its version.
 */
package kd.bos.metadata.devportal;

public class AppElement {
    private final String version;

    public AppElement(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
