/*
 * Stand-in for the platform's kd.bos.exception.BosErrorCode: the platform's error codes the project throws with;
 * the message is the text given as the exception's argument.
 */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode jSONParsing = new ErrorCode("bos.jSONParsing", "%s");

    private BosErrorCode() {
    }
}
