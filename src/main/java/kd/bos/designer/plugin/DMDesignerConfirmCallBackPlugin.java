/*
 * Handles the answer to the "lockedConfirm" message box that the data model designer shows for a
 * locked record. On Yes or OK, it reads the lock request (entity key, operation key, object id)
 * from the box's custom value as JSON and looks up the lock holder through DataMutex. When the
 * current user holds a "modify" lock, it releases that lock for this page and shows the designer's
 * save and submit buttons; otherwise it shows a tip about the holder. Each call runs inside a
 * trace span tagged with the callback id and the lock keys.
 */
package kd.bos.designer.plugin;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.DataModelDesigner;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.IFormMutexService;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.util.CollectionUtils;

public class DMDesignerConfirmCallBackPlugin implements IConfirmCallBack {
    private static final String SPAN_TYPE_NAME = "formview";
    private static final String DATA_MODEL_DESIGNER = "datamodeldesignerap";
    private static final String SAVE = "temporaryStorage";
    private static final String SUBMIT = "submit";
    private static final Log log = LogFactory.getLog(DMDesignerConfirmCallBackPlugin.class);

    public void confirmCallBack(MessageBoxClosedEvent e) {
        EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_NAME, "DMDesignerConfirmCallBackPlugin.confirmCallBack");
        Throwable primaryError = null;

        try {
            span.addTag("callBackId", e.getCallBackId());
            Object source = e.getSource();
            if (source instanceof IFormView) {
                IFormView view = (IFormView)source;
                // Only this callback id is handled, and any other id passes through untouched.
                if ("lockedConfirm".equalsIgnoreCase(e.getCallBackId())) {
                    if (e.getResult() == MessageBoxResult.Yes || e.getResult() == MessageBoxResult.OK) {
                        // The custom value is a JSON object with the three MUTEX_ keys; a missing
                        // key yields null, which getLockInfo turns into an empty map and so into
                        // the fail tip.
                        Map<String, String> lockRequireInfo = SerializationUtils.fromJsonString(e.getCustomVaule(), Map.class);
                        String entityKey = lockRequireInfo.get("MUTEX_ENTITY_KEY");
                        String operationKey = lockRequireInfo.get("MUTEX_OPER_KEY");
                        String pkValue = lockRequireInfo.get("MUTEX_OBJ_ID");
                        span.addTag("MUTEX_ENTITY_KEY", entityKey);
                        span.addTag("MUTEX_OPER_KEY", operationKey);
                        span.addTag("MUTEX_OBJ_ID", pkValue);
                        Map<String, String> lockInfo = this.getLockInfo(entityKey, operationKey, pkValue);
                        // The edit buttons return only when the lock belongs to the current user
                        // for the modify operation; an empty lock map, another user or another
                        // operation leads to the read-only tip.
                        if (!CollectionUtils.isEmpty(lockInfo) && StringUtils.equals(RequestContext.get().getUserId(), lockInfo.get("userid")) && StringUtils.equals("modify", lockInfo.get("opkey"))) {
                            // The form mutex service releases the lock held for this page id, and
                            // without the service the lock is cleared through MutexHelper's
                            // websocket path.
                            IFormMutexService service = view.getService(IFormMutexService.class);
                            if (service != null) {
                                service.destoryLockingPage(entityKey, pkValue, operationKey, true, Collections.singletonList(view.getPageId()));
                            } else {
                                MutexHelper.clearErrLockByWebSocket(entityKey, pkValue, operationKey);
                            }

                            DataModelDesigner designer = view.getControl(DATA_MODEL_DESIGNER);
                            // Makes the temporary storage and submit items of the designer bar
                            // visible again.
                            designer.setDesignerBarVisible(Boolean.TRUE, new String[]{SAVE, SUBMIT});
                        } else {
                            view.showTipNotification(this.recordFailTip(lockInfo).toString());
                        }
                    }

                    // The page cache marker is removed for any answer, including No or Cancel.
                    view.getPageCache().remove("DMDesignerConfirmCallBackPlugin:lockedConfirm");
                }
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            // The span is always closed; if the body failed, an error from closing is attached to
            // the original as suppressed, so the original error is the one that propagates.
            if (span != null) {
                if (primaryError != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }

    }

    /**
     * Returns the lock record for the object under the mutex group derived from the entity and
     * operation keys. It returns an empty map when any key is blank or when the lookup throws an
     * Exception, which is logged as a warning.
     */
    private Map<String, String> getLockInfo(String entityKey, String operationKey, String objId) {
        if (StringUtils.isNotBlank(entityKey) && StringUtils.isNotBlank(objId) && StringUtils.isNotBlank(operationKey)) {
            String groupId = MutexHelper.getMutexGroupId(entityKey, operationKey);

            try {
                DataMutex dataMutex = DataMutex.create();
                Throwable primaryError = null;

                Map<String, String> lockInfo;
                try {
                    lockInfo = dataMutex.getLockInfo(objId, groupId, entityKey);
                } catch (Throwable error) {
                    primaryError = error;
                    throw error;
                } finally {
                    // The mutex is closed on both paths, and a close error after a failed lookup
                    // is added as suppressed to the lookup's error.
                    if (dataMutex != null) {
                        if (primaryError != null) {
                            try {
                                dataMutex.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            dataMutex.close();
                        }
                    }

                }

                return lockInfo;
            } catch (Exception ex) {
                log.warn(ex);
            }
        }

        return Collections.emptyMap();
    }

    /**
     * Builds the read-only tip. With lock info, the holder's name from the bos_user cache is
     * prefixed when found, followed by the "is editing" text; with no lock info, the generic
     * "locked" text is used.
     */
    private StringBuilder recordFailTip(Map<String, String> lockInfo) {
        StringBuilder errMsg = new StringBuilder();
        if (!CollectionUtils.isEmpty(lockInfo)) {
            String userIdStr = lockInfo.get("userid");
            if (userIdStr != null) {
                MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
                // The stored userid is parsed to a long because both the cache load and the map
                // lookup use that long id.
                long userId = Long.parseLong(userIdStr);
                Map<Object, DynamicObject> cacheUserObjs = BusinessDataReader.loadFromCache(new Object[]{userId}, dt);
                DynamicObject userObj = cacheUserObjs.get(userId);
                if (userObj != null) {
                    errMsg.append(userObj.getString("name")).append(" ");
                }
            }

            errMsg.append(ResManager.loadKDString("正在编辑该记录，当前以查看方式打开。", "BillConfirmCallBackPlugin_1", "bos-form-business", new Object[0]));
        } else {
            errMsg.append(ResManager.loadKDString("该对象被锁定，当前以查看方式打开。", "BillConfirmCallBackPlugin_2", "bos-form-business", new Object[0]));
        }

        return errMsg;
    }
}
