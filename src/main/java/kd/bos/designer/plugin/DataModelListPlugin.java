/*
 * Drives a form that lists data models in a tree grid, filtered by a tree of business clouds and
 * by two search boxes. afterCreateNewData builds the cloud tree, fills the grid through
 * refreshView and renderModelList, and hides toolbar items the environment does not support.
 * Toolbar operations open modal forms whose close callbacks are routed by closedCallBack by action
 * id; depending on the action, a callback refreshes the grid, writes an access log, reselects the
 * affected row or forwards to the git proxy. Git work is forwarded by reflection to a proxy object
 * that is created on each call and bound to this plugin. The page cache carries the current tree
 * node, the git session id, the pending git info and selected model ids between requests.
 */
package kd.bos.designer.plugin;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.metadata.DataModelDesignMeta;
import kd.bos.datamodel.metadata.pdm.IPDMDesignMetaReader;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaDao;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaVisitFactory;
import kd.bos.datamodel.metadata.pdm.PDMEntityDesignMeta;
import kd.bos.designer.plugin.log.DataModelLogDao;
import kd.bos.designer.plugin.log.DataModelLogService;
import kd.bos.designer.plugin.log.DataModelLogServiceImpl;
import kd.bos.designer.utils.DataModelUtils;
import kd.bos.devportal.api.BizAppService;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitOperationUtils;
import kd.bos.devportal.business.git.GitSaveFileHandler;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.systree.AppTree;
import kd.bos.util.ExceptionUtils;

public class DataModelListPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener, HyperLinkClickListener {
	private static final Log logger = LogFactory.getLog(DataModelListPlugin.class);
	/**
	 * Resource project passed to every ResManager.loadKDString call, so the localized texts are
	 * looked up under this plugin's resources.
	 */
	private static final String BOS_DATAMODEL_PLUGIN = "bos-datamodel-plugin";
	// 本类常量
	private static final String EntityId_App = "bos_devportal_bizapp";
	/**
	 * Entity id used in renderModelList to batch-load the creator and modifier users in one cache
	 * read.
	 */
	private static final String EntityId_User = "bos_user";

	// 工具栏标识
	private static final String BAR_NEW = "new";
	/**
	 * Operation keys matched in beforeDoOperation; BAR_REFRESH is not an operation and is matched
	 * in itemClick instead.
	 */
	private static final String BAR_EXTEND = "extend";
	private static final String BAR_MODIFY = "modify";
	private static final String BAR_EXPORT = "export";
	private static final String BAR_IMPORT = "import";
	private static final String BAR_DELETE = "delete";
	private static final String BAR_REFRESH = "refresh";
	private static final String BAR_IMPORT_PDM = "importpdm";
	private static final String BAR_DBNEW = "dbnew";
	private static final String BAR_HISTORY = "history";

	/** 控件标识 **/
	private static final String Key_TreeEntryEntity = "treeentryentity";
	/**
	 * Keys of the controls wired in registerListener; the two search keys are also what search
	 * uses to tell its sources apart.
	 */
	private static final String Key_TreeView = "treeviewap";
	private static final String Key_Search = "search";
	private static final String Key_SearchCloud = "searchcloud";

	/** 根节点id **/
	protected static final String Key_root_Id = "rootNode";

	/** 其他属性 **/
	private static final String CacheId_CurrNode = "currnode";

	/** 树表字段key **/
	private static final String KEY_ID = "id";
	/**
	 * Field keys of the tree-grid rows; renderRow writes them and the toolbar actions read them
	 * back from the current row.
	 */
	private static final String Key_Number = "number";
	private static final String Key_Name = "name";
	private static final String Key_Description = "description";

	/**
	 * GIT_OPERATE is the toolbar item hidden by initGit outside git management.
	 */
	private static final String CODE_MANAGE = "codemanage";
	private static final String GIT_OPERATE = "gitoperate";

	/**
	 * Toolbar item keys that itemClick passes as the operate key to gitOperate.
	 */
	private static final String COMMIT = "commit";
	private static final String PUSH = "push";
	private static final String PULL = "pull";
	private static final String REVERT = "revert";
	private static final String LOG = "log";
	private static final String GIT = "git";

	/**
	 * Page-cache key of the git session id, written by clientCallBack and read by gitOperate and
	 * codeManage.
	 */
	private static final String GIT_SESSIONID = "gitSessionId";

	/**
	 * Name of the client local-storage entry requested in afterBindData and matched in
	 * clientCallBack; also the JSON key for the session id sent to the git proxy.
	 */
	private static final String GIT_MSG = "gitmsg";

	/**
	 * JSON keys of the argument sent to the git proxy and of the cached gitinfo read in
	 * handleGitOperateConfirmCallBack.
	 */
	private static final String BIZAPPID = "bizappid";
	private static final String BIZAPPNUMBER = "bizappnumber";
	private static final String GITOPERATEKEY = "gitoperatekey";
	private static final String GITOPERATEID = "gitoperateid";
	private static final String GITOPERATETYPE = "gitoperatetype";
	/**
	 * Callback ids; the git ones are both matched in confirmCallBack or closedCallBack and passed
	 * on as method names to invokeGitProxy.
	 */
	private static final String GITMANAGECLOSECALLBACK = "gitmanageclosecallback";
	private static final String GIT_COMMIT_NEW_CALLBACK = "gitCommitNewCallBack";
	private static final String GIT_COMMIT_PUSH_CONFIRM_BACK = "gitCommitAndPushConfirmBack";
	private static final String GIT_PULL_UPDATE_METADATA_CALL_BACK = "gitPullUpdateMetaCallBack";
	private static final String GIT_RESTORE_CALL_BACK = "gitRestoreCallBack";
	private static final String GIT_PUSH_NEW_CALLBACK = "gitPushNewCallBack";
	private static final String GIT_OPERATE_CALL_BACK = "gitOperateCallBack";
	private static final String GIT_PULL_CONFLICT_CALLBACK = "gitPullConflictCallBack";
	/**
	 * Form id of the model history list opened by showLog; its close returns through
	 * LOG_CALL_BACK.
	 */
	private static final String BOS_DATAMODEL_LOG_LAYOUT = "bos_datamodel_log_layout";
	private static final String LOG_CALL_BACK = "logCallBack";
	private static final String SQL_CALL_BACK = "SQL_CALL_BACK";
	/**
	 * Compared as a string: sqlCallBack exports only when the returned exportSql value equals this
	 * text.
	 */
	private static final String TRUE = "true";
	private static final String MODEL_COMPARE = "modelcompare";
	private static final String BOS_DM_COMPARE = "bos_dm_compare";
	private static final String MODEL_DATABASE_COMPARE_CALL_BACK = "modelDataBaseCallBack";
	private static final String BRANCH_COMPARE = "branchcompare";
	/**
	 * Key of the boolean flag read from several returned maps; the delete and export paths unbox
	 * it directly, so those maps must carry it.
	 */
	private static final String SUCCESS = "success";
	/**
	 * 对树根的缓存
	 */
	private TreeNode rootNode;

	/**
	 * Without these registrations the tree, search, hyperlink and toolbar events never reach the
	 * listener methods of this class.
	 */
	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "tbar_main" });
		final TreeView tView = this.getControl(Key_TreeView);
		tView.addTreeNodeClickListener(this);
		final Search search = this.getControl(Key_Search);
		search.addEnterListener(this);
		final Search searchCloud = this.getControl(Key_SearchCloud);
		searchCloud.addEnterListener(this);
		final EntryGrid treeGrid = this.getView().getControl(Key_TreeEntryEntity);
		treeGrid.addHyperClickListener(this);
	}

	/**
	 * buildTree runs before refreshView so the cloud tree and its cached root exist; refreshView
	 * with no node and no text loads every model.
	 */
	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		// 构建根节点
		buildTree();
		refreshView();
		initGit();
	}

	/**
	 * Hides the git toolbar group when code management is not git, and the online-new button when
	 * isKingdeeISV returns false; dbNew repeats the second check on click.
	 */
	private void initGit() {
		boolean isGit = DevportalCommonUtil.isGitManageType();
		if (!isGit) {
			this.getView().setVisible(Boolean.FALSE, new String[] { GIT_OPERATE });
		}
		// 非金蝶ISV不显示在线新建按钮
		if (!ISVServiceHelper.isKingdeeISV()) {
			this.getView().setVisible(Boolean.FALSE, new String[] { BAR_DBNEW });
		}
	}

	/**
	 * Under git management, asks the client for its stored GIT_MSG value; the answer arrives later
	 * in clientCallBack, which caches the session id.
	 */
	@Override
	public void afterBindData(final EventObject e) {
		boolean isGit = DevportalCommonUtil.isGitManageType();
		if (isGit) {
			final IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			proxy.getClientLocalStorage(GIT_MSG);
		}
	}

	/**
	 * Only Donothing operations are handled; keys outside the switch are ignored and every handled
	 * key opens a form or shows a tip.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if (args.getSource() instanceof Donothing) {
			Donothing op = (Donothing) args.getSource();
			String key = op.getOperateKey();
			switch (key) {
				case BAR_NEW:
					newModel();
					break;
				case BAR_EXTEND:
					extendModel();
					break;
				case BAR_MODIFY:
					modify();
					break;
				case BAR_DELETE:
					deleteConfirm();
					break;
				case BAR_EXPORT:
					exportModel();
					break;
				case BAR_IMPORT:
					importModel();
					break;
				case BAR_IMPORT_PDM:
					importPDMModel();
					break;
				case BAR_DBNEW:
					dbNew();
					break;
				case BAR_HISTORY:
					showLog();
					break;
			}
		}
	}

	/**
	 * Refresh reloads the grid with no filters, so any search text or tree-node filter is dropped.
	 */
	@Override
	public void itemClick(final ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			case BAR_REFRESH:
				refreshView();
				break;
			case COMMIT:
			case PUSH:
			case PULL:
			case REVERT:
			case LOG:
				gitOperate(key);
				break;
			case MODEL_COMPARE:
				modelCompare();
				break;
			case BRANCH_COMPARE:
				branchCompare();
				break;
			default:
				break;
		}
	}

	/**
	 * Only a Yes answer proceeds; any other answer or callback id leaves the state as it was,
	 * including the cached gitinfo.
	 */
	@Override
	public void confirmCallBack(final MessageBoxClosedEvent e) {
		String callBackId = e.getCallBackId();
		if (GIT_COMMIT_PUSH_CONFIRM_BACK.equals(callBackId) && MessageBoxResult.Yes.equals(e.getResult())) {
			handleGitCommitAndPushConfirmBack();
		} else if (GIT_OPERATE_CALL_BACK.equals(callBackId) && MessageBoxResult.Yes.equals(e.getResult())) {
			handleGitOperateConfirmCallBack();
		}
	}

	/**
	 * Every create, import, modify and delete form returns here, as do the git, history, script
	 * and compare forms, each by its own action id.
	 */
	@Override
	public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		final String action = closedCallBackEvent.getActionId();
		switch (action) {
			case "importModelcallback":
			case "importPDMModelcallback":
			case "newModelCallBack":
			case "extendModelCallBack":
			case "dbNewModelCallBack":
			case "modifyModelCallBack": {
				// A null return map means the form was closed without a result, so the grid is not
				// refreshed and nothing is logged.
				Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
				if (returnData != null) {
					refreshView();
					String modelId = (String) returnData.get("modelId");
					String number = (String) returnData.get("number");
					//写日志
					writeLog(modelId, number);
					// Runs after refreshView because the rows have just been rebuilt and
					// findRowById must see the new order.
					markTargetPage(modelId);
					// Only a newly created model opens the designer; extend, modify, import and
					// online-new just reselect the row.
					if ("newModelCallBack".equalsIgnoreCase(action)) {
						openDesigner(modelId);
					}
					//导入回调
					importCallBack(action, returnData);
				}
				break;
			}
			case "datamodelDeleteCallback": {
				Map<String, Object> deleteData = (Map<String, Object>) closedCallBackEvent.getReturnData();
				// The success value is unboxed, so a present map must carry it; a false value
				// skips the refresh and keeps the access logs.
				if (deleteData != null && (boolean) deleteData.get(SUCCESS)) {
					refreshView();
					String modelId = (String) deleteData.get("modelId");
					//删除访问日志
					deleteDataModelLog(modelId);
					getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DataModelListPlugin_3", BOS_DATAMODEL_PLUGIN, new Object[0]));
				}
				break;
			}
			case GIT_COMMIT_NEW_CALLBACK:
				handleGitCommitNewCallBack(closedCallBackEvent);
				break;
			case GIT_PULL_UPDATE_METADATA_CALL_BACK:
				handleGitPullUpdateMetaCallBack(closedCallBackEvent);
				break;
			case GIT_RESTORE_CALL_BACK:
				handleGitRestoreCallBack(closedCallBackEvent);
				break;
			case GIT_PUSH_NEW_CALLBACK:
				handleGitPushCallBack(closedCallBackEvent);
				break;
			case GIT_PULL_CONFLICT_CALLBACK:
				handleGitPullConflictCallBack(closedCallBackEvent);
				break;
			case LOG_CALL_BACK:
				logCallBack(closedCallBackEvent);
				break;
			case SQL_CALL_BACK:
				sqlCallBack(closedCallBackEvent);
				break;
			case MODEL_DATABASE_COMPARE_CALL_BACK:
				modelDataBaseCallBack(closedCallBackEvent);
				break;
			default:
				break;
		}
	}

	/**
	 * Shared end of the history-to-script chain and of the model-database compare; the export runs
	 * only when exportSql is the string "true", then the file URL is downloaded or the returned
	 * message is shown.
	 */
	private void sqlCallBack(ClosedCallBackEvent e) {
		if (e.getReturnData() != null) {
			Map<String, Object> result = (Map<String, Object>) e.getReturnData();
			Object exportSql = result.get("exportSql");
			Map<String, String> sqlMap = (Map<String, String>) result.get("sqlMap");
			String id = (String) result.get("modelId");
			String number = (String) result.get("number");
			String bizAppId = (String) result.get("bizAppId");
			if (TRUE.equals(exportSql)) {
				Map<String, Object> exportRes = DataModelUtils.exportSource(id, number, bizAppId, sqlMap, "sql");
				if ((boolean) exportRes.get(SUCCESS)) {
					String url = (String) exportRes.get("urls");
					this.getView().download(url);
				} else {
					String msg = (String) exportRes.get("msg");
					this.getView().showTipNotification(msg);
				}
			}
		}
	}

	/**
	 * The compare form returns the same map shape as the script form, so its result goes down the
	 * same export path.
	 */
	private void modelDataBaseCallBack(ClosedCallBackEvent e) {
		sqlCallBack(e);
	}

	/**
	 * Only the two import actions show a notice; a missing success entry is treated as no success
	 * and shows nothing.
	 */
	private void importCallBack(String action, Map<String, Object> returnData) {
		if("importPDMModelcallback".equals(action) || "importModelcallback".equals(action)) {
			if(returnData.get(SUCCESS) != null && (boolean)returnData.get(SUCCESS)) {
				getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "AbstractDataModelImportPlugin_1", BOS_DATAMODEL_PLUGIN, new Object[0]));
			}
		}
	}

	/**
	 * showLog opens the history list; unless the user closed it, this opens the script form with
	 * the chosen SQL parameters, whose close reaches sqlCallBack through SQL_CALL_BACK.
	 */
	private void logCallBack(ClosedCallBackEvent e) {
		if (e.getReturnData() != null) {
			Map<String, Object> res = (Map<String, Object>) e.getReturnData();
			if ("close".equals(res.get("action"))) {
				return;
			}
			String number = (String) res.get(Key_Number);
			Map<String, Map<String, String>> sqlParameter = (Map<String, Map<String, String>>) res.get("sqlParameter");
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bos_dm_submit");
			parameter.setCaption(ResManager.loadKDString("生成差量脚本", "DataModelListPlugin_15", BOS_DATAMODEL_PLUGIN, new Object[0]));
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCloseCallBack(new CloseCallBack(this, SQL_CALL_BACK));
			parameter.setCustomParam("sqlParameter", sqlParameter);
			parameter.setCustomParam(Key_Number, number);
			parameter.setCustomParam("openType", "modelList");
			parameter.setCustomParam("modelId", res.get("modelId"));
			parameter.setCustomParam("bizAppId", res.get("bizAppId"));
			this.getView().showForm(parameter);
		}
	}

	/**
	 * On success, records the commit status for the model selected now, then forwards the event to
	 * the proxy whatever the result.
	 */
	private void handleGitCommitNewCallBack(ClosedCallBackEvent e) {
		if (e.getReturnData() != null) {
			Map<String, String> res = (Map<String, String>) e.getReturnData();
			String result = res.get("result");
			if (SUCCESS.equals(result)) {
				// 记录选中模型的提交状态
				String modelId = getSelectedModelId();
				DataModelLogDao.updateGitCommitStatus(modelId);
			}
			invokeGitProxy(GIT_COMMIT_NEW_CALLBACK, e);
		}
	}

	/**
	 * The confirm carries no data of its own, so an empty string stands as the proxy argument.
	 */
	private void handleGitCommitAndPushConfirmBack() {
		invokeGitProxy(GIT_COMMIT_PUSH_CONFIRM_BACK, "");
	}

	private void handleGitRestoreCallBack(ClosedCallBackEvent e) {
		if (e.getReturnData() != null) {
			invokeGitProxy(GIT_RESTORE_CALL_BACK, e);
		}
	}

	private void deleteDataModelLog(String modelId) {
		if (StringUtils.isBlank(modelId)) {
			return;
		}
		DataModelLogDao.deleteDataModelLog(modelId);
	}

	/**
	 * Reads the operation from the cached gitinfo JSON and removes the entry before running it, so
	 * a later confirm cannot replay the same operation.
	 */
	private void handleGitOperateConfirmCallBack() {
		JSONObject gitInfo = JSONObject.parseObject(this.getPageCache().get("gitinfo"));
		String id = gitInfo.getString(GITOPERATEID);
		String type = gitInfo.getString(GITOPERATETYPE);
		String operateKey = gitInfo.getString(GITOPERATEKEY);
		String sessionId = gitInfo.getString("gitoperatesessionid");
		getPageCache().remove("gitinfo");
		GitOperationUtil.beforeGitOperate(operateKey, id, type, sessionId, this);
	}

	/**
	 * The return data is a GitContext serialized as JSON; the metadata update and the export to
	 * local files are independent flags, so both may run, updating first.
	 */
	private void handleGitPullUpdateMetaCallBack(ClosedCallBackEvent e) {
		if (e.getReturnData() != null) {
			String gitContext = (String) e.getReturnData();
			GitContext context = SerializationUtils.fromJsonString(gitContext, GitContext.class);
			if (context.getPullUpdate()) {
				GitOperationUtils.updateMetadata(context, this);
			}
			if (context.isExportToLocal()) {
				GitSaveFileHandler saveFileHandler = new GitSaveFileHandler();
				saveFileHandler.handler(context, this);
			}
		}
	}

	private void handleGitPushCallBack(ClosedCallBackEvent e) {
		if (e.getReturnData() != null) {
			invokeGitProxy(GIT_PUSH_NEW_CALLBACK, e);
		}
	}

	private void handleGitPullConflictCallBack(ClosedCallBackEvent e) {
		if (e.getReturnData() != null) {
			invokeGitProxy(GIT_PULL_CONFLICT_CALLBACK, e);
		}
	}

	/**
	 * Caches the session id from the client's local storage, or an empty string when none came
	 * back, so gitOperate then falls back to the server session.
	 */
	@Override
	public void clientCallBack(final ClientCallBackEvent e) {
		Map<String, Object> param = e.getParam();
		if (GIT_MSG.equals(e.getName())) {
			if (StringUtils.isNotBlank(param)) {
				// The key is read under the name actonResult exactly as it stands; changing it
				// requires the client side to match.
				String gitSessionId = (String) param.get("actonResult");
				this.getPageCache().put(GIT_SESSIONID, gitSessionId);
			} else {
				this.getPageCache().put(GIT_SESSIONID, "");
			}
		}
	}

	/**
	 * Failures are logged and swallowed, so a failing access log does not stop the refresh and row
	 * selection in closedCallBack.
	 */
	private void writeLog(String id, String number) {
		try {
			DataModelLogService logService = new DataModelLogServiceImpl();
			logService.addDataModelLog(id, number,null,null);
		} catch (Exception e) {
			logger.error("保存数据模型提交日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
		}
	}

	/**
	 * 绘制待解析列表
	 *
	 * @param qFilters
	 */
	private void renderModelList(final QFilter[] qFilters) {
		// The design-meta type is registered on the ORM so the query below can select its fields
		// by entity name.
		IDataEntityType mDesignMetaType = OrmUtils.getDataEntityType(PDMEntityDesignMeta.class);
		ORM orm = ORM.create();
		orm.setDataEntityType(mDesignMetaType.getName(), mDesignMetaType);
		// 顶级节点map
		Map<String, PDMEntityDesignMeta> originMetaMap = new HashMap<>(10);
		// 衍生父节点id -> 当前下挂的衍生节点
		Map<String, List<PDMEntityDesignMeta>> master4Ext = new HashMap<>(16);
		// The counter and sets are filled inside the forEach lambda, which can only capture
		// effectively final locals, hence the AtomicInteger.
		AtomicInteger rowCount = new AtomicInteger();
		Set<Long> userIdList = new HashSet<>(16);
		Set<String> bizAppIdList = new HashSet<>(16);
		/*
		 * id：编号，内码，模型id name： 模型名称 masterId：衍生父节点编号 isv：isv编号 version：版本号 bizAppId：所属应用内码
		 * number：模型编号 product: 所属产品 modifierId: 最新修改人 modifyDate：最新修改时间
		 * creator：创建人 createdDate 创建时间 dataXml 元数据信息 description 描述
		 */
		try (DataSet ds = orm.queryDataSet("DataModelListPlugin.render", mDesignMetaType.getName(), "id,name,masterId,isv,version,bizAppId,number,product,modifierId,modifyDate,creator,createdDate,dataXml,description",
				qFilters)) {
			// Splits the rows into top-level models keyed by id and extension models grouped under
			// their masterId, while collecting user and app ids for one batch load.
			ds.forEach(dsRow -> {
				PDMEntityDesignMeta meta = convert(dsRow);
				String masterId = meta.getMasterId();
				userIdList.add(meta.getCreator());
				userIdList.add(meta.getModifierId());
				bizAppIdList.add(meta.getBizappId());
				if (StringUtils.isNotBlank(masterId)) {
					List<PDMEntityDesignMeta> list = master4Ext.get(masterId);
					// The list is created on the first extension seen for a master and put back
					// after each add.
					if (list == null) {
						list = new ArrayList<>(10);
					}
					list.add(meta);
					master4Ext.put(masterId, list);
				} else {
					originMetaMap.put(meta.getId(), meta);
				}
				rowCount.getAndIncrement();
			});
		}
		// An extension whose master is not among the result rows, for example because a search
		// filtered it out, is promoted to top level so it still shows. Example: A with no master,
		// B with master A and C with master X give top-level {A, C} and extensions {A: [B], X:
		// [C]}.
		for (Map.Entry<String, List<PDMEntityDesignMeta>> entry : master4Ext.entrySet()) {
			List<PDMEntityDesignMeta> list = entry.getValue();
			list.forEach(meta -> {
				if (!originMetaMap.containsKey(meta.getMasterId())) {
					originMetaMap.put(meta.getId(), meta);
				}
			});
		}
		//清空旧的分录数据
		getModel().deleteEntryData(Key_TreeEntryEntity);
		// 渲染
		if (rowCount.get() <= 0) {
			// With no rows the grid stays cleared and nothing is rendered.
			return;
		}
		MainEntityType userDt = EntityMetadataCache.getDataEntityType(EntityId_User);
		MainEntityType appDt = EntityMetadataCache.getDataEntityType(EntityId_App);
		// Users and apps are loaded once for all rows; renderRow looks them up by id, and an id
		// with no match yields an empty reference field.
		Map<Object, DynamicObject> users = BusinessDataReader.loadFromCache(userIdList.toArray(), userDt);
		Map<Object, DynamicObject> apps = BusinessDataReader.loadFromCache(bizAppIdList.toArray(), appDt);
		// Exactly rowCount rows are created first and then filled by index; top-level order
		// follows HashMap iteration, not the query order.
		getModel().batchCreateNewEntryRow(Key_TreeEntryEntity, rowCount.get());
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(Key_TreeEntryEntity);
		int index = 0;
		for (Map.Entry<String, PDMEntityDesignMeta> entry : originMetaMap.entrySet()) {
			PDMEntityDesignMeta designMeta = entry.getValue();
			//先渲染第一行
			DynamicObject row = entryEntity.get(index);
			// A top-level row gets pid 0, which the tree grid treats as a root row.
			renderRow(row, designMeta, 0, users, apps);
			index++;
			List<PDMEntityDesignMeta> extList = master4Ext.get(designMeta.getId());
			if (extList != null) {
				// The extensions take the generated row id of their master's row as pid, which
				// nests them under it; in the example, B is written right after A with A's row id
				// as pid, and C is written with pid 0.
				long pid = row.getLong(KEY_ID);
				for (PDMEntityDesignMeta ext : extList) {
					row = entryEntity.get(index);
					renderRow(row, ext, pid, users, apps);
					index++;
				}
			}
		}
		// Pushes the rebuilt entry rows to the client grid.
		this.getView().updateView(Key_TreeEntryEntity);
	}

	/**
	 * 绘制待解析列表行
	 *
	 * @param row
	 * @param designMeta
	 * @param pid
	 * @param users
	 * @param apps
	 */
	private void renderRow(DynamicObject row,
						   PDMEntityDesignMeta designMeta,
						   long pid,
						   Map<Object, DynamicObject> users,
						   Map<Object, DynamicObject> apps) {
		// pid links the row to its parent row in the tree grid; modelid is the key that
		// findRowById and getSelectedModelId read back.
		row.set("pid", pid);
		row.set("modelid", designMeta.getId());
		row.set(Key_Number, designMeta.getNumber());
		row.set(Key_Name, designMeta.getName());
		DynamicObject app = apps.get(designMeta.getBizappId());
		row.set("bizapp", app);
		row.set(Key_Description, designMeta.getDescription());
		// The dbms column is written as 0 for every row.
		row.set("dbms", 0);
		row.set("isv", designMeta.getIsv());
		row.set("product", designMeta.getProduct());
		DynamicObject user = users.get(designMeta.getCreator());
		row.set("creater", user);
		row.set("createdate", designMeta.getCreatedDate());
		row.set("masterid", designMeta.getMasterId());
		DynamicObject modifierUser = users.get(designMeta.getModifierId());
		row.set("modifier", modifierUser);
		row.set("modifydate", designMeta.getModifyDate());
	}

	/**
	 * 数据转换
	 *
	 * @param row
	 * @return
	 */
	private PDMEntityDesignMeta convert(Row row) {
		// Column indexes follow the select-field order in renderModelList, so a change to one list
		// must be mirrored in the other.
		IDataEntityType dataEntityType = OrmUtils.getDataEntityType(PDMEntityDesignMeta.class);
		PDMEntityDesignMeta designMeta = (PDMEntityDesignMeta) dataEntityType.createInstance();
		designMeta.setId(row.getString(0));
		designMeta.setName(row.getString(1));
		designMeta.setMasterId(row.getString(2));
		designMeta.setIsv(row.getString(3));
		designMeta.setVersion(row.getLong(4));
		designMeta.setBizappId(row.getString(5));
		designMeta.setNumber(row.getString(6));
		designMeta.setProduct(row.getString(7));
		designMeta.setModifierId(row.getLong(8));
		designMeta.setModifyDate(row.getTimestamp(9));
		designMeta.setCreator(row.getLong(10));
		designMeta.setCreatedDate(row.getTimestamp(11));
		designMeta.setDataXml(row.getString(12));
		designMeta.setDescription(row.getString(13));
		return designMeta;
	}

	/**
	 * 取当前列表选中的模型id
	 *
	 * @return
	 */
	private String getSelectedModelId() {
		// Returns null when no row is selected or the row has no model id; the id is read from the
		// model's current row index, not from selRows.
		EntryGrid grid = this.getView().getControl(Key_TreeEntryEntity);
		int[] selRows = grid.getSelectRows();
		if (selRows == null || selRows.length < 1) {
			return null;
		}
		int index = this.getModel().getEntryCurrentRowIndex(Key_TreeEntryEntity);
		Object value = this.getModel().getValue("modelid", index);
		if(value == null){
			return null;
		}
		return value.toString();
	}

	/**
	 * 数据模型-【新建】按钮
	 */
	private void newModel() {
		// The create form returns newModelCallBack, which refreshes, logs, selects the new row and
		// opens the designer.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCaption(ResManager.loadKDString("数据模型", "DataModelListPlugin_9", BOS_DATAMODEL_PLUGIN, new Object[0]));
		parameter.setFormId("bos_modellist_create");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(this, "newModelCallBack"));
		this.getView().showForm(parameter);
	}

	/**
	 * 数据模型-【在线新建】按钮
	 */
	private void dbNew() {
		// 非金蝶ISV提示不支持
		if (!ISVServiceHelper.isKingdeeISV()) {
			getView().showTipNotification(ResManager.loadKDString("暂不支持该功能。", "DataModelListPlugin_8", BOS_DATAMODEL_PLUGIN, new Object[0]));
			return;
		}
		// Its result returns through dbNewModelCallBack, which follows the same refresh, log and
		// select path as the other creation forms.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_modellist_dbnew");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(this, "dbNewModelCallBack"));
		this.getView().showForm(parameter);
	}

	/**
	 * 历史记录-【历史记录】按钮
	 */
	private void showLog(){
		// Passes the environment flags and the ISV checks to the history list, which returns to
		// logCallBack to generate a diff script.
		String modelId = getSelectedModelId();
		if (StringUtils.isBlank(modelId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "DataModelListPlugin_4", BOS_DATAMODEL_PLUGIN, new Object[0]));
			return;
		}
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId(BOS_DATAMODEL_LOG_LAYOUT);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("880px");
		styleCss.setHeight("600px");
		parameter.getOpenStyle().setInlineStyleCss(styleCss);
		parameter.setCaption(ResManager.loadKDString("模型历史记录", "DataModelDesignerPlugin_4", BOS_DATAMODEL_PLUGIN, new Object[0]));
		parameter.setCloseCallBack(new CloseCallBack(this, LOG_CALL_BACK));
		parameter.setCustomParam("dataModel", TRUE);
		parameter.setCustomParam("id", modelId);
		parameter.setCustomParam("gray", AppGroupUtils.isGrayGroup());
		parameter.setCustomParam("prod", EnvTypeHelper.isProductEnv());
		parameter.setCustomParam("deploy", EnvTypeHelper.isDeploying());
		boolean currentIsvBlank = isCurrentIsvBlank();
		boolean isvIsSame = checkIsvIsSame(modelId);
		// The parameter is named currentIsvIsBank as it stands; the history form reads it under
		// that name.
		parameter.setCustomParam("currentIsvIsBank", currentIsvBlank);
		parameter.setCustomParam("isvIsSame", isvIsSame);
		parameter.setCustomParam("openType", "modelList");
		this.getView().showForm(parameter);
	}

	/**
	 * 判断当前环境的开发商是否为空
	 * @return
	 */
	private boolean isCurrentIsvBlank(){
		// True when the current developer id is blank.
		String currentIsv = ISVService.getISVInfo().getId();
		return StringUtils.isBlank(currentIsv);
	}

	/**
	 * 检查元数据的isv是否与当前环境一致
	 * @param modelId
	 * @return
	 */
	static boolean checkIsvIsSame(String modelId){
		// Compares the developer id stored in the model's design meta with the current
		// environment's; package-visible and static so it needs no plugin instance.
		IPDMDesignMetaReader reader = PDMDesignMetaVisitFactory.getPDMDesignMetaReader();
		DataModelDesignMeta designMeta = reader.loadEntityDesignMeta(modelId);
		String metadataIsv = designMeta.getIsv();
		String currentIsv = ISVService.getISVInfo().getId();
		if(StringUtils.equals(currentIsv, metadataIsv)){
			return true;
		}
		return false;
	}

	/**
	 * 数据模型-【扩展】按钮
	 */
	private void extendModel() {
		// Extension needs, in order: a selected row, a model developer that differs from the
		// current one, no earlier extension by the current developer, and a base model that is not
		// itself an extension.
		String modelId = getSelectedModelId();
		if (StringUtils.isBlank(modelId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "DataModelListPlugin_4", BOS_DATAMODEL_PLUGIN, new Object[0]));
			return;
		}

		// 判断模型开发商与当前环境开发商是否一致
		String currIsv = ISVService.getISVInfo().getId();
		int index = this.getModel().getEntryCurrentRowIndex(Key_TreeEntryEntity);
		String modelIsv = (String) this.getModel().getValue("isv", index);
		// Compared ignoring case against the developer id shown in the grid row, not the stored
		// meta.
		if(currIsv.equalsIgnoreCase(modelIsv)){
			this.getView().showTipNotification(ResManager.loadKDString("模型开发商与当前环境开发商一致，不允许扩展。", "DataModelListPlugin_6", BOS_DATAMODEL_PLUGIN, new Object[0]));
			return;
		}

		// 判断是否可以扩展。一个模型，当前环境只能扩展一次
		int count = PDMDesignMetaDao.getParalleExtCountByIsv(modelId, currIsv);
		if (count > 0) {
			this.getView().showTipNotification(ResManager.loadKDString("该模型只能扩展1次。", "DataModelListPlugin_17", BOS_DATAMODEL_PLUGIN, new Object[0]));
			return;
		}

		// 判断是否为扩展模型
		IPDMDesignMetaReader reader = PDMDesignMetaVisitFactory.getPDMDesignMetaReader();
		DataModelDesignMeta designMeta = reader.loadEntityDesignMeta(modelId);
		if ("2".equals(designMeta.getType())) {
			this.getView().showTipNotification(ResManager.loadKDString("扩展模型暂不支持扩展。", "DataModelListPlugin_7", BOS_DATAMODEL_PLUGIN, new Object[0]));
			return;
		}
		
		// 打开扩展表单
		DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizapp", index);
		// A row without an application passes an empty application id to the create form.
		String bizAppId = bizApp == null ? "" : bizApp.getString("id");
		String number = (String) this.getModel().getValue(Key_Number);
		String name = (String) this.getModel().getValue(Key_Name);
		String description = (String) this.getModel().getValue(Key_Description);

		FormShowParameter parameter = new FormShowParameter();
		parameter.setCaption(ResManager.loadKDString("扩展模型", "DataModelListPlugin_5", BOS_DATAMODEL_PLUGIN, new Object[0]));
		parameter.setFormId("bos_modellist_create");
		// The same create form as newModel, switched to extend mode by createType and seeded with
		// the base model's values.
		parameter.setCustomParam("createType", BAR_EXTEND);
		parameter.setCustomParam("modelId", modelId);
		parameter.setCustomParam(Key_Number, number);
		parameter.setCustomParam(Key_Name, name);
		parameter.setCustomParam(Key_Description, description);
		parameter.setCustomParam("bizAppId", bizAppId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(this, "extendModelCallBack"));
		this.getView().showForm(parameter);
	}

	/**
	 * 判断当前环境和元数据环境是否一致
	 * @return
	 */
	private boolean isSameIsv(){
		// Case-sensitive, unlike the equalsIgnoreCase checks in extendModel and deleteConfirm, and
		// it uses the isv column of the current grid row.
		String currIsv = ISVService.getISVInfo().getId();
		int index = this.getModel().getEntryCurrentRowIndex(Key_TreeEntryEntity);
		String modelIsv = (String) this.getModel().getValue("isv", index);
		return currIsv.equals(modelIsv);
	}

	/**
	 * 数据模型-【修改】按钮
	 */
	private void modify() {
		// The modify form returns modifyModelCallBack, which refreshes, logs and reselects the
		// model.
		String modelId = getSelectedModelId();
		if (StringUtils.isBlank(modelId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "DataModelListPlugin_4", BOS_DATAMODEL_PLUGIN, new Object[0]));
			return;
		}

		int index = this.getModel().getEntryCurrentRowIndex(Key_TreeEntryEntity);
		String number = (String) this.getModel().getValue(Key_Number, index);

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_modellist_modify");
		parameter.setCustomParam("modelId", modelId);
		parameter.setCustomParam(Key_Number, number);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(this, "modifyModelCallBack"));
		this.getView().showForm(parameter);
	}

	/**
	 * Entry from the grid hyperlink; needs a selected row, unlike the overload, which takes the id
	 * directly.
	 */
	private void openDesigner(){
		String modelId = getSelectedModelId();
		if (StringUtils.isBlank(modelId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "DataModelListPlugin_4", BOS_DATAMODEL_PLUGIN, new Object[0]));
			return;
		}
		openDesigner(modelId);
	}

	/**
	 * 查看表结构 打开设计器
	 */
	private void openDesigner(String modelId) {
		// A blank id returns silently, so the new-model callback opens nothing if the form
		// returned no id.
		if(StringUtils.isBlank(modelId)) {
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_modelasset_designer");
		parameter.setCustomParam("modelId", modelId);
		// 新窗口打开
		parameter.getOpenStyle().setShowType(ShowType.NewWindow);
		this.getView().showForm(parameter);
	}

	/**
	 * 数据模型-【导出】按钮
	 */
	private void exportModel() {
		// Only models of the current developer can be exported; the result map carries success
		// plus either urls or msg.
		String modelId = getSelectedModelId();
		if (StringUtils.isBlank(modelId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "DataModelListPlugin_4", BOS_DATAMODEL_PLUGIN, new Object[0]));
			return;
		}

		// 判断资源的isv和当前开发商是否一致
		if(!isSameIsv()){
			this.getView().showTipNotification(ResManager.loadKDString("资源不属于当前开发商，不支持导出。", "DataModelListPlugin_12", BOS_DATAMODEL_PLUGIN, new Object[0]));
			return;
		}

		//导出源文件
		Map<String,Object> map = DataModelUtils.exportSource(modelId, modelId);

		//写日志
		int index = this.getModel().getEntryCurrentRowIndex(Key_TreeEntryEntity);
		String number = (String) this.getModel().getValue(Key_Number, index);
		// The log entry is written before the result is checked, so a failed export is logged too.
		DataModelUtils.addLog("bos_dm_modellist", "导出", String.format("导出数据模型%s",number));

		boolean success = (boolean) map.get(SUCCESS);
		if(success){
			this.getView().openUrl((String)map.get("urls"));
		}else{
			this.getView().showErrorNotification((String)map.get("msg"));
		}
	}

	/**
	 * 数据模型-【导入】按钮
	 */
	private void importModel() {
		// No application is preselected; the import form receives an empty bizAppId, and its close
		// runs importCallBack for the success notice.
		String bizAppId = "";
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_dm_import");
		parameter.setCustomParam("bizAppId", bizAppId);
		CloseCallBack callBack = new CloseCallBack(this, "importModelcallback");
		parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
	}

	/**
	 * 数据模型-【导入(PDM)】按钮
	 */
	private void importPDMModel() {
		// Same as importModel but opens the PDM import page and returns through its own callback
		// id.
		String bizAppId = "";
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_dm_importpage");
		parameter.setCustomParam("bizAppId", bizAppId);
		CloseCallBack callBack = new CloseCallBack(this, "importPDMModelcallback");
		parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
	}

	/**
	 * 数据模型-【删除】按钮
	 */
	private void deleteConfirm() {
		// Deletion checks run in order: selection, the model still exists, it belongs to the
		// current developer, and it has no extension models; only then is the confirm form opened.
		String modelId = getSelectedModelId();
		if (StringUtils.isBlank(modelId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "DataModelListPlugin_4", BOS_DATAMODEL_PLUGIN, new Object[0]));
			return;
		}

		// 判断模型是否存在
		boolean exist = PDMDesignMetaDao.modelExist(modelId, OrmUtils.getDataEntityType(PDMEntityDesignMeta.class));
		if (!exist) {
			this.getView().showErrorNotification(ResManager.loadKDString("模型已删除，请刷新后操作。", "DataModelListPlugin_0", BOS_DATAMODEL_PLUGIN, new Object[0]));
			return;
		}

		// 判断资源是否在当前环境下可以删除
		String currIsv = ISVService.getISVInfo().getId();
		IPDMDesignMetaReader reader = PDMDesignMetaVisitFactory.getPDMDesignMetaReader();
		DataModelDesignMeta designMeta = reader.loadEntityDesignMeta(modelId);
		// Compared ignoring case against the developer id in the stored design meta.
		if( ! currIsv.equalsIgnoreCase(designMeta.getIsv())){
			this.getView().showErrorNotification(ResManager.loadKDString("资源不属于当前开发商，不支持删除。", "DataModelListPlugin_11", BOS_DATAMODEL_PLUGIN, new Object[0]));
			return ;
		}

		// 判断模型是否存在扩展模型
		boolean existsExt = PDMDesignMetaDao.modelExistExt(modelId, OrmUtils.getDataEntityType(PDMEntityDesignMeta.class));

		if(existsExt){
			this.getView().showTipNotification(ResManager.loadKDString("当前模型存在扩展模型，请先删除扩展模型后再进行操作。", "DataModelListPlugin_10", BOS_DATAMODEL_PLUGIN, new Object[0]));
			return;
		}

		// 确认框
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_modellist_del");
		parameter.setCustomParam("modelId", modelId);
		// The model number comes from the stored design meta rather than the grid row.
		parameter.setCustomParam("modelNumber", designMeta.getNumber());
		CloseCallBack callBack = new CloseCallBack(this, "datamodelDeleteCallback");
		parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
	}

	/**
	 * 选中目标行，若有父模型则展开父节点
	 * @param modelId
	 */
	private void markTargetPage(String modelId){
		// findRowById returns -1 when no row has the id; for an extension, the master row is
		// expanded so the selected child is visible.
		TreeEntryGrid grid = this.getControl(Key_TreeEntryEntity);
		if(StringUtils.isNotBlank(modelId)){
			int rowIndex = findRowById(modelId);
			grid.selectRows(rowIndex, true);
			String masterId = (String)this.getModel().getValue("masterid", rowIndex);
			if (StringUtils.isNotBlank(masterId)) {
				int masterIndex = findRowById(masterId);
				grid.expand(masterIndex);
			}
		}
	}

	/**
	 * Linear scan over the rendered rows; the first row whose modelid equals the given id wins.
	 */
	private int findRowById(String modelId){
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(Key_TreeEntryEntity);
		for(int i = 0; i < entryEntity.size(); i++){
			DynamicObject info = entryEntity.get(i);
			if(modelId.equals(info.getString("modelid"))){
				return i;
			}
		}
		return -1;
	}

	@Override
	public void treeNodeClick(final TreeNodeEvent e) {
		// Clicking the node already cached skips the reload; a new node reloads with empty search
		// text, so any earlier search filter is dropped.
		String newNodeId = (String) e.getNodeId();
		String currNodeId = this.getPageCache().get(CacheId_CurrNode);
		if (newNodeId.equals(currNodeId)) {
			return;
		}
		this.refreshView(newNodeId, "");
		this.getPageCache().put(CacheId_CurrNode, newNodeId);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent args) {
		// Every hyperlink in the grid opens the designer for the selected row.
		openDesigner();
	}

	@Override
	public void search(final SearchEnterEvent e) {
		// The list search filters models across all clouds and focuses the root node; the cloud
		// search filters the tree's cloud nodes by text instead.
		Search search = (Search) e.getSource();
		// 汇总搜索
		if (StringUtils.equals(Key_Search, search.getKey())) {
			String searchText = e.getText();
			// 刷新列表
			this.refreshView("", searchText);
			// 选中根节点，底部切换到根节点
			TreeNode root = new TreeNode();
			root.setId(Key_root_Id);
			final TreeView tv = this.getControl(Key_TreeView);
			tv.focusNode(root);
		} else if (StringUtils.equals(Key_SearchCloud, search.getKey())) {
			// 替换树
			String searchText = e.getText();
			// Cloud nodes are kept when their text contains the search text, case-sensitive; blank
			// text keeps every child of the root returned by getRootNode.
			TreeNode root = getRootNode();
			List<TreeNode> clouds = root.getChildren();
			List<TreeNode> newClouds = new ArrayList<>(10);
			if (StringUtils.isBlank(searchText)) {
				if (clouds != null) {
					newClouds.addAll(clouds);
				}
			} else {
				if (clouds != null) {
					for (TreeNode node : clouds) {
						String name = node.getText();
						if (StringUtils.isNotBlank(name) && name.contains(searchText)) {
							newClouds.add(node);
						}
					}
				}
			}
			root.setChildren(newClouds);
			TreeView tView = this.getControl(Key_TreeView);
			tView.updateNode(root);
		}
	}

	/**
	 * 刷新当前页面
	 */
	private void refreshView() {
		// No node and no text means no filters, so every model is listed.
		refreshView("", "");
	}

	/**
	 * 依据树上的节点，刷新当前列表
	 *
	 * @param nodeId
	 *            业务云节点
	 * @param searchText
	 *            搜索
	 */
	private void refreshView(String nodeId, String searchText) {
		// A cloud node other than the root limits the list to that cloud's applications; the root
		// or a blank node adds no application filter.
		List<QFilter> filters = new ArrayList<>(1);
		if (StringUtils.isNotBlank(nodeId) && !Key_root_Id.equals(nodeId)) {
			BizAppService bizAppService = ServiceFactory.getService(BizAppService.class);
			List<String> appIds = bizAppService.getAppsIdByCloudId(nodeId);
			filters.add(new QFilter("bizAppId", "in", appIds));
		}
		// where 模型编码||模型名称||模型id like '%搜索内容%'
		String searchContent = String.format("%s%s%s", "%", searchText, "%");
		// The text matches number, name or id; e.g. "abc" becomes "%abc%" and is ORed over the
		// three fields.
		if (StringUtils.isNotBlank(searchText)) {
			QFilter numberFilter = new QFilter("number", "like", searchContent);
			numberFilter.or(new QFilter("name", "like", searchContent));
			numberFilter.or(new QFilter("id", "like", searchContent));
			filters.add(numberFilter);
		}
		renderModelList(filters.toArray(new QFilter[filters.size()]));
	}

	// git操作
	private void gitOperate(String operateKey) {
		// 获取选中行所属应用id
		String currentAppId = getCurrentAppId();
		if (StringUtils.isBlank(currentAppId)) {
			return;
		}
		String sessionId = this.getPageCache().get(GIT_SESSIONID);
		// Falls back to a server-session value whose key starts with the request-context prefix
		// when the client sent no session id.
		if (StringUtils.isBlank(sessionId)) {
			sessionId = SessionManager.getCurrent().get(GitOperationUtil.getSessionByRequestContext() + "gitusername");
		}
		JSONObject arg = new JSONObject();
		arg.put(BIZAPPID, currentAppId);
		arg.put(GITOPERATEKEY, operateKey);
		arg.put(GIT_MSG, sessionId);
		arg.put("type", "dataModel");
		// The selected model id is cached under modelId before the proxy runs.
		this.getPageCache().put("modelId", getSelectedModelId());
		invokeGitProxy("gitOperate", arg);
	}

	/**
	 * The compare form returns through MODEL_DATABASE_COMPARE_CALL_BACK, which ends in the same
	 * script export as sqlCallBack.
	 */
	private void modelCompare() {
		String selectedModelId = getSelectedModelId();
		if (StringUtils.isBlank(selectedModelId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "DataModelListPlugin_4", BOS_DATAMODEL_PLUGIN, new Object[0]));
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(BOS_DM_COMPARE);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("modelId", selectedModelId);
		parameter.setCloseCallBack(new CloseCallBack(this, MODEL_DATABASE_COMPARE_CALL_BACK));
		this.getView().showForm(parameter);
	}

	/**
	 * Caches the model id, null when nothing is selected, then runs the branchcompare key through
	 * the common git path, which needs a selected row with an application.
	 */
	private void branchCompare() {
		String selectedModelId = getSelectedModelId();
		getPageCache().put("compareModelId", selectedModelId);
		gitOperate(BRANCH_COMPARE);
	}

	// git管理入口
	private void codeManage() {
		// Only the git code-management type is handled; any other type shows a tip and stops.
		String codeManageType = DevportalCommonUtil.getCodeManageType();
		if (!GIT.equals(codeManageType)) {
			this.getView().showTipNotification("版本管理暂时只支持Git");
			return;
		}
		// 获取选中行所属应用id
		String currentAppId = getCurrentAppId();
		// Checks null only, which is what getCurrentAppId returns on failure.
		if (currentAppId == null) {
			return;
		}
		String bizAppNumber = MetadataDao.getAppNumberByAppId(currentAppId);
		String sessionId = this.getPageCache().get(GIT_SESSIONID);
		if (StringUtils.isBlank(sessionId)) {
			sessionId = SessionManager.getCurrent().get(GitOperationUtil.getSessionByRequestContext() + "gitusername");
		}
		JSONObject arg = new JSONObject();
		arg.put(BIZAPPID, currentAppId);
		arg.put(GIT_MSG, sessionId);
		arg.put(BIZAPPNUMBER, bizAppNumber);
		invokeGitProxy("gitManagerNew", arg);
	}

	/**
	 * Resolves a fresh proxy for each call and forwards the method name and one argument to its
	 * invoke(String, Object[]); a failure to resolve or invoke is logged and the user sees a
	 * generic tip.
	 */
	private void invokeGitProxy(String methodName, Object arg) {
		Map<String, Object> proxy = getGitAppPluginProxy();
		if (proxy == null) {
			getView().showTipNotification("程序出现错误，请查看日志");
			return;
		}
		try {
			Method method = (Method) proxy.get("method");
			Object object = proxy.get("object");
			method.invoke(object, methodName, new Object[] { arg });
		} catch (Exception e) {
			logger.error(e);
			getView().showTipNotification("程序出现错误，请查看日志");
		}
	}

	/**
	 * The proxy class is loaded by name at runtime, so nothing at compile time refers to it; its
	 * constructor takes the plugin, binding the instance to this form. Returns a map with method
	 * and object, or null after logging any failure.
	 */
	private Map<String, Object> getGitAppPluginProxy() {
		try {
			Class<?> proxy = Class.forName("kd.bos.devportal.git.proxy.GitAppPluginProxy");
			Method method = proxy.getDeclaredMethod("invoke", String.class, Object[].class);
			Constructor<?> constructor = proxy.getDeclaredConstructor(AbstractFormPlugin.class);
			constructor.setAccessible(true);
			Object instance = constructor.newInstance(this);
			Map<String, Object> map = new HashMap<>(2);
			map.put("method", method);
			map.put("object", instance);
			return map;
		} catch (Exception e) {
			logger.error("反射获取GitAppPluginProxy实例失败", e);
		}
		return null;
	}

	/**
	 * 构建树 初次加载，将树加载上
	 */
	private void buildTree() {
		// getRootNode builds and caches the tree on first use, so this also primes rootNode for
		// the cloud search.
		TreeNode node = getRootNode();
		TreeView tView = this.getControl(Key_TreeView);
		tView.addNode(node);
	}

	/**
	 * 返回根节点的实体
	 */
	private TreeNode getRootNode() {
		// Loaded once per plugin instance; later calls return the cached node, including any
		// children the cloud search replaced.
		if(rootNode!=null){
			return rootNode;
		}
		final AppTree appTree = new AppTree();
		appTree.setMoveNullChilden(false);
		rootNode = appTree.loadTree((parentId, nodeInfo) -> {
			// The loader asks for the root with a null nodeInfo; the root gets the fixed id that
			// refreshView treats as no filter.
			if (parentId.equals(Key_root_Id) && null == nodeInfo) {
				final String rootNodeName = ResManager.loadKDString("业务云", "DataModelListPlugin_16",
						BOS_DATAMODEL_PLUGIN, new Object[0]);
				return new TreeNode("", Key_root_Id, rootNodeName, "root");
			}
			// Returning null for applications leaves only cloud nodes in the tree, since
			// refreshView filters by cloud id.
			if (nodeInfo instanceof AppInfo) {
				return null;
			}
			return new TreeNode(parentId, nodeInfo.getId(), nodeInfo.getName().getLocaleValue(), nodeInfo);
		});
		rootNode.setIsOpened(true);
		return rootNode;
	}

	/**
	 * 获取当前应用id
	 * 
	 * @return
	 */
	private String getCurrentAppId() {
		// Needs a selected row whose application is set; in either failing case a tip is shown and
		// null is returned, otherwise the application's primary key as text.
		TreeEntryGrid entryGrid = this.getView().getControl(Key_TreeEntryEntity);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "DataModelListPlugin_4", BOS_DATAMODEL_PLUGIN, new Object[0]));
			return null;
		}
		int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(Key_TreeEntryEntity);
		Object value = getModel().getValue("bizapp", entryCurrentRowIndex);
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue().toString();
		}
		this.getView().showTipNotification(ResManager.loadKDString("选中行的应用id为空。", "DataModelListPlugin_14", BOS_DATAMODEL_PLUGIN, new Object[0]));
		return null;
	}

}
