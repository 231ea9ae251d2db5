/*
 * Stand-in for the platform's kd.bos.form.operate.IFormMutexService: the lock service of a form view (the view
 * hands out its own); destoryLockingPage frees the object's lock from the page that holds it, unless that page is
 * one of those named, and with closePage closes that page.
 */
package kd.bos.form.operate;

import java.util.List;

public interface IFormMutexService {
    void destoryLockingPage(String entityKey, String objId, String operationKey, boolean closePage, List<String> keepPageIds);
}
