/*
 * Stand-in for the platform's kd.bos.metadata.exception.ErrorInfo: one error found in metadata, as text.
 */
package kd.bos.metadata.exception;

public class ErrorInfo {
    private String error;

    public ErrorInfo() {
    }

    public ErrorInfo(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
