/*
 * Stand-in for the platform's kd.bos.dataentity.utils.Uuid16: a new random 16-character id of letters and digits.
 */
package kd.bos.dataentity.utils;

import java.security.SecureRandom;

public class Uuid16 {
    private static final char[] CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String value;

    private Uuid16(String value) {
        this.value = value;
    }

    public static Uuid16 create() {
        char[] id = new char[16];
        for (int i = 0; i < id.length; i++) {
            id[i] = CHARS[RANDOM.nextInt(CHARS.length)];
        }
        return new Uuid16(new String(id));
    }

    @Override
    public String toString() {
        return value;
    }
}
