/*
 * Stand-in for the platform's kd.bos.logging.Log: the log calls the plugins make; LogFactory's logger prints
 * warnings and errors to standard error and drops the rest.
 */
package kd.bos.logging;

public interface Log {

    void debug(String msg);

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(Throwable t);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
