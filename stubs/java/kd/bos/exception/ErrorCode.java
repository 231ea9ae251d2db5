/*
 * Stand-in for the platform's kd.bos.exception.ErrorCode: an error code and its message (a format for the
 * arguments a KDException is given); only the message is used.
 */
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
