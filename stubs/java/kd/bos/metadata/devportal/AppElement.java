/*
 * Stand-in for the platform's kd.bos.metadata.devportal.AppElement: the element of an app's metadata that
 * holds its number, name and version.
 */
package kd.bos.metadata.devportal;

public class AppElement {
    private final String number;
    private final String name;
    private final String version;

    public AppElement(String number, String name, String version) {
        this.number = number;
        this.name = name;
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
