/*
 * Stand-in for the platform's kd.bos.encrypt.Encrypters: encode turns a text into URL-safe Base64 of its UTF-8
 * bytes, so it can travel in a URL parameter.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

    private Encrypters() {
    }

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
