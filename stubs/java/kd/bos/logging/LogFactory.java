/*
 * Stand-in for the platform's kd.bos.logging.LogFactory: a logger per class that writes warnings and errors
 * (with their stack traces) to standard error; debug and info are dropped.
 */
package kd.bos.logging;

/**
 * Gives each class a logger that prints warnings and errors, with any stack trace, to standard
 * error. In this stub, debug and both info calls have empty bodies and print nothing, whereas the
 * platform's logger writes them when its configured level allows.
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getName());
    }

    private static class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void print(String level, String msg, Throwable t) {
            System.err.println("[" + level + "] " + name + ": " + msg);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }

        /** Fills the "{}" marks with the arguments; a last Throwable argument is printed as the error. */
        private void printFormat(String level, String format, Object... args) {
            Throwable t = null;
            int count = args == null ? 0 : args.length;
            if (count > 0 && args[count - 1] instanceof Throwable) {
                t = (Throwable) args[count - 1];
                count--;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int arg = 0;
            String text = String.valueOf(format);
            int at;
            while (arg < count && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(args[arg++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            for (; arg < count; arg++) {
                sb.append(' ').append(args[arg]);
            }
            print(level, sb.toString(), t);
        }

        @Override
        public void debug(String msg) {
        }

        @Override
        public void info(String msg) {
        }

        @Override
        public void info(String format, Object... args) {
        }

        @Override
        public void warn(String msg) {
            print("WARN", msg, null);
        }

        @Override
        public void warn(Throwable t) {
            print("WARN", String.valueOf(t), t);
        }

        @Override
        public void error(String msg) {
            print("ERROR", msg, null);
        }

        @Override
        public void error(Throwable t) {
            print("ERROR", String.valueOf(t), t);
        }

        @Override
        public void error(String msg, Throwable t) {
            print("ERROR", msg, t);
        }

        @Override
        public void error(String format, Object... args) {
            printFormat("ERROR", format, args);
        }
    }
}
