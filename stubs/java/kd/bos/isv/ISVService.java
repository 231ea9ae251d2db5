/*
 * Stand-in for the platform's kd.bos.isv.ISVService: the current developer (ISV) of this environment,
 * setting kd.isv.id (default "kingdee").
 */
package kd.bos.isv;

public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("kd.isv.id", "kingdee"));
    }
}
