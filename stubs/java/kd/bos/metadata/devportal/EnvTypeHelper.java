/*
 * Stand-in for the platform's kd.bos.metadata.devportal.EnvTypeHelper: whether this environment is a
 * production one (setting kd.env.production) and whether a deployment is running (kd.env.deploying);
 * both default false.
 */
package kd.bos.metadata.devportal;

public class EnvTypeHelper {
    public static boolean isProductEnv() {
        return Boolean.getBoolean("kd.env.production");
    }

    public static boolean isDeploying() {
        return Boolean.getBoolean("kd.env.deploying");
    }
}
