/*
 * Stand-in for the platform's kd.bos.exception.KDBizException: a business error whose message is the text given.
 */
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
