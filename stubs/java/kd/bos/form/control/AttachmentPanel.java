/*
 * Stand-in for the platform's kd.bos.form.control.AttachmentPanel: an upload panel - the files uploaded to it
 * (maps {name, url}, the url a temp-file-cache url), with UploadEvent fired to its listeners on upload/remove.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mservice.svc.attach.IAttachmentPanel;

public class AttachmentPanel extends Control implements IAttachmentPanel {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The files now in the panel. */
    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /** The user uploaded a file, already stored under url. */
    public void upload(String name, String url) {
        attachments.removeIf(map -> name.equals(map.get("name")));
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("name", name);
        file.put("url", url);
        attachments.add(file);
        UploadEvent event = new UploadEvent(this, new Object[] {file});
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(event);
        }
    }

    /** The user removed the file with this name. */
    public void remove(String name) {
        Map<String, Object> file = null;
        for (Map<String, Object> map : attachments) {
            if (name.equals(map.get("name"))) {
                file = map;
            }
        }
        if (file == null) {
            throw new IllegalArgumentException("panel " + key + " has no file " + name);
        }
        attachments.remove(file);
        UploadEvent event = new UploadEvent(this, new Object[] {file});
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.remove(event);
        }
    }

    @Override
    public void render(StringBuilder out) {
        if (!attachments.isEmpty()) {
            out.append("attachments ").append(key).append(":\n");
            for (Map<String, Object> file : attachments) {
                out.append("  ").append(file.get("name")).append("  ").append(file.get("url")).append('\n');
            }
        }
    }
}
