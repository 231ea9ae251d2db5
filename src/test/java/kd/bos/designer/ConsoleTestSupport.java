package kd.bos.designer;

import kd.bos.console.Console;

/**
 * Opens the console, as the README's start does, on a fresh in-memory database of its own.
 */
public final class ConsoleTestSupport {

    private ConsoleTestSupport() {
    }

    public static Console console(String database) {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
        // Later connections by the same name see the same data.
        System.setProperty("kd.db.url", "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1;MODE=LEGACY");
        return new Console();
    }
}
