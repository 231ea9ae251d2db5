/*
 * Stand-in for the platform's kd.bos.metadata.exception.ErrorInfo: one error found in metadata, as text.
 */
package kd.bos.metadata.exception;

public class ErrorInfo {
    private String error;

    public String getError() {
        return error;
    }
}
