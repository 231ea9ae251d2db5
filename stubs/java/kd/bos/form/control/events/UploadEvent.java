/*
 * Stand-in for the platform's kd.bos.form.control.events.UploadEvent: files were uploaded to (or removed from) an attachment panel: one map {name, url} per file, the url a temp-file-cache url.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
