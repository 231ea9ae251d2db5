/*
 * Stand-in for the platform's kd.bos.mservice.svc.attach.IAttachmentPanel: a control files can be uploaded to.
 */
package kd.bos.mservice.svc.attach;

import kd.bos.form.control.events.UploadListener;

public interface IAttachmentPanel {
    void addUploadListener(UploadListener listener);
}
