/*
 * Stand-in for the platform's kd.bos.form.control.events.UploadListener: gets an attachment panel's uploads and removals.
 */
package kd.bos.form.control.events;

public interface UploadListener {
    void upload(UploadEvent e);

    void remove(UploadEvent e);
}
