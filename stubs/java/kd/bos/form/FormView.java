/*
 * Stand-in for the platform's form view (an IFormView): a form page built from forms.json. open() makes its
 * controls and data model, instantiates its plugins and fires initialize, registerListener, (for a list
 * form: setFilter, then the rows are read from its table through DB.query), afterCreateNewData, beforeBindData
 * and afterBindData. close() hands the returned data to the opener's plugin in closedCallBack when a
 * CloseCallBack was set. What the page shows the user is printed to its FormHost; render() gives its state.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.DataModelDesigner;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.IFormMutexService;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    private static final AtomicLong PAGE_IDS = new AtomicLong();
    private final FormHost host;
    private final FormShowParameter parameter;
    private final FormConfig config;
    private final FormView parent;
    private final List<FormView> children = new ArrayList<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final FormDataModel model;
    private final PageCache pageCache = new PageCache();
    private final Set<String> hidden = new LinkedHashSet<>();
    private final Set<String> disabled = new LinkedHashSet<>();
    private final List<String> urls = new ArrayList<>();
    private final IClientViewProxy clientViewProxy = new ClientViewProxy();
    private Object returnData;
    private boolean closed;
    private String confirmMessage;
    private ConfirmCallBackListener confirmListener;
    private String confirmCustomValue;

    private FormView(FormHost host, FormShowParameter parameter, FormConfig config, FormView parent) {
        this.host = host;
        this.parameter = parameter;
        this.config = config;
        this.parent = parent;
        parameter.setPageId(config.getFormId() + "-" + PAGE_IDS.incrementAndGet());
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        this.model = new FormDataModel(config.createEntityType(), this::firePropertyChanged);
        for (Map.Entry<String, String> control : config.getControls().entrySet()) {
            addControl(control.getKey(), control.getValue());
        }
        for (String entryKey : config.getEntries().keySet()) {
            addControl(entryKey, "entrygrid");
        }
        for (Map.Entry<String, String> field : config.getFields().entrySet()) {
            addControl(field.getKey(), field.getValue());
        }
        for (Map<String, String> fields : config.getEntries().values()) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                addControl(field.getKey(), field.getValue());
            }
        }
    }

    /** Opens the form the parameter names (its form id, else its bill form id) as a page of host below parent. */
    public static FormView open(FormHost host, FormShowParameter parameter, FormView parent) {
        FormConfig config = FormMetadataCache.getFormConfig(parameter.getFormId());
        if (config == null && parameter instanceof ListShowParameter) {
            config = FormMetadataCache.getFormConfig(((ListShowParameter) parameter).getBillFormId());
        }
        if (config == null) {
            String formId = parameter instanceof ListShowParameter && parameter.getFormId() == null
                    ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
            throw new IllegalArgumentException("form " + formId + " is not in forms.json");
        }
        FormView view = new FormView(host, parameter, config, parent);
        if (parent != null) {
            parent.children.add(view);
        }
        host.opened(view);
        SessionManager.getCurrent().setPageCache(view.getPageId(), view.pageCache);
        host.print("[open] " + config.getFormId() + " " + view.caption() + " (" + parameter.getOpenStyle().getShowType()
                + (parent == null ? "" : ", from " + parent.getFormId()) + ")");
        view.start();
        return view;
    }

    private void start() {
        beginRequest();
        bindData();
    }

    /**
     * A new request from the client to this page: as on the platform, the page gets new instances of its plugins
     * (nothing a plugin keeps in its fields outlives a request), which initialize and register their listeners.
     */
    public void beginRequest() {
        plugins.clear();
        controls.values().forEach(Control::clearListeners);
        for (String pluginClass : config.getPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + pluginClass + " of form " + getFormId() + " can't be made", e);
            }
        }
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(plugin -> plugin.registerListener(e));
    }

    private void bindData() {
        EventObject e = new EventObject(this);
        if (config.isList()) {
            loadList();
        }
        plugins.forEach(plugin -> plugin.afterCreateNewData(e));
        plugins.forEach(plugin -> plugin.beforeBindData(e));
        plugins.forEach(plugin -> plugin.afterBindData(e));
    }

    private void addControl(String key, String type) {
        if (controls.containsKey(key)) {
            return;
        }
        Control control;
        String base = type.startsWith("basedata:") ? "basedata" : type;
        switch (base) {
            case "button":
                control = new Button();
                break;
            case "toolbar":
                control = new Toolbar();
                break;
            case "tab":
                control = new Tab();
                break;
            case "treeview":
                control = new TreeView();
                break;
            case "search":
                control = new Search();
                break;
            case "entrygrid":
                control = new EntryGrid();
                break;
            case "treeentrygrid":
                control = new TreeEntryGrid();
                break;
            case "codeedit":
                control = new CodeEdit();
                break;
            case "datamodeldesigner":
                control = new DataModelDesigner();
                break;
            case "attachmentpanel":
                control = new AttachmentPanel();
                break;
            case "iframe":
                control = new IFrame();
                break;
            case "histogramchart":
                control = new HistogramChart();
                break;
            case "billlist":
                control = new BillList();
                break;
            case "f7selectedlist":
                control = new F7SelectedList();
                break;
            case "combo":
            case "mulcombo":
                control = new ComboEdit();
                break;
            case "basedata":
                control = new BasedataEdit();
                ((BasedataEdit) control).setEntityId(type.substring("basedata:".length()));
                break;
            case "text":
            case "int":
            case "long":
            case "decimal":
            case "bool":
            case "date":
                control = new FieldEdit();
                break;
            default:
                control = new Control();
                break;
        }
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    private void loadList() {
        SetFilterEvent event = new SetFilterEvent(this);
        if (parameter instanceof ListShowParameter) {
            event.getQFilters().addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(event);
            }
        }
        List<String> keys = new ArrayList<>(config.getListFields().keySet());
        StringBuilder sql = new StringBuilder("SELECT ").append(config.getListPk());
        for (String key : keys) {
            sql.append(", ").append(config.getListFields().get(key));
        }
        sql.append(" FROM ").append(config.getListTable());
        List<Object> params = new ArrayList<>();
        String where = " WHERE ";
        for (QFilter filter : event.getQFilters()) {
            sql.append(where).append(filter.toSql(this::column, params));
            where = " AND ";
        }
        if (event.getOrderBy() != null && !event.getOrderBy().isBlank()) {
            List<String> orders = new ArrayList<>();
            for (String order : event.getOrderBy().split(",")) {
                String[] words = order.trim().split("\\s+");
                orders.add(column(words[0]) + (words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? " DESC" : " ASC"));
            }
            sql.append(" ORDER BY ").append(String.join(", ", orders));
        }
        List<DynamicObject> rows = DB.query(DBRoute.meta, sql.toString(), params.toArray(), rs -> {
            List<DynamicObject> list = new ArrayList<>();
            while (rs.next()) {
                DynamicObject row = new DynamicObject();
                row.set("id", rs.getObject(1));
                for (int i = 0; i < keys.size(); i++) {
                    row.set(keys.get(i), rs.getObject(i + 2));
                }
                list.add(row);
            }
            return list;
        });
        BillList list = getControl(config.getListControl());
        list.setRows(rows);
    }

    private String column(String property) {
        String column = "id".equals(property) ? config.getListPk() : config.getListFields().get(property);
        if (column == null) {
            throw new IllegalArgumentException("list " + getFormId() + " has no field " + property);
        }
        return column;
    }

    private void firePropertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs args) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.propertyChanged(args);
        }
    }

    /** Prints a line of what the page shows. */
    public void print(String line) {
        host.print(line);
    }

    public FormConfig getConfig() {
        return config;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    /** The urls opened or downloaded on this page. */
    public List<String> getUrls() {
        return urls;
    }

    public String caption() {
        String caption = parameter.getCaption() != null ? parameter.getCaption() : config.getCaption();
        return caption == null ? "" : caption;
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getFormId() {
        return config.getFormId();
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public IFormView getParentView() {
        return parent;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IFormMutexService.class) {
            return (T) new FormMutexService();
        }
        return type.isInstance(clientViewProxy) ? (T) clientViewProxy : null;
    }

    public void showForm(FormShowParameter childParameter) {
        open(host, childParameter, this);
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (FormView child : new ArrayList<>(children)) {
            child.close();
        }
        host.closed(this);
        DataMutex.releasePage(getPageId());
        if (parent != null) {
            parent.children.remove(this);
        }
        SessionManager.getCurrent().removePageCache(getPageId());
        print("[close] " + getFormId() + (returnData == null ? "" : " returns " + json(returnData)));
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            AbstractFormPlugin opener = (AbstractFormPlugin) callBack.getPlugin();
            if (opener.getView() instanceof FormView && !((FormView) opener.getView()).closed) {
                // the opener's page gets the callback in a new request, on its new instance of the same plugin
                FormView openerView = (FormView) opener.getView();
                openerView.beginRequest();
                opener = openerView.plugins.stream().filter(p -> p.getClass() == callBack.getPlugin().getClass())
                        .findFirst().orElse(opener);
            }
            opener.closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /**
     * This stub does nothing here; on the platform it pushes the control's current value to the
     * client.
     */
    public void updateView(String key) {
    }

    public void setVisible(Boolean visible, String... keys) {
        List<String> changed = changeSet(hidden, !Boolean.TRUE.equals(visible), keys);
        if (!changed.isEmpty()) {
            print("[" + (Boolean.TRUE.equals(visible) ? "show" : "hide") + "] " + String.join(", ", changed));
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        List<String> changed = changeSet(disabled, !Boolean.TRUE.equals(enable), keys);
        if (!changed.isEmpty()) {
            print("[" + (Boolean.TRUE.equals(enable) ? "enable" : "disable") + "] " + String.join(", ", changed));
        }
    }

    private static List<String> changeSet(Set<String> set, boolean add, String... keys) {
        List<String> changed = new ArrayList<>();
        for (String key : keys) {
            if (key != null && !key.isBlank() && (add ? set.add(key) : set.remove(key))) {
                changed.add(key);
            }
        }
        return changed;
    }

    public void showTipNotification(String message) {
        print("[tip] " + message);
    }

    public void showSuccessNotification(String message) {
        print("[success] " + message);
    }

    public void showErrorNotification(String message) {
        print("[error] " + message);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        showConfirm(message, null, options, null, callBack, null, null);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue) {
        confirmMessage = message;
        confirmListener = callBack;
        confirmCustomValue = customValue;
        host.confirmShown(this);
        List<String> buttons = new ArrayList<>();
        for (MessageBoxResult result : List.of(MessageBoxResult.Yes, MessageBoxResult.No)) {
            String name = btnNameMaps == null ? null : btnNameMaps.get(result.getValue());
            buttons.add(result.name().toLowerCase() + (name == null ? "" : "=" + name));
        }
        print("[confirm] " + message + (detail == null ? "" : " (" + detail + ")") + "  -> answer " + String.join("|", buttons));
    }

    /** The user answered the confirm this page shows: the answer goes to the listener's class or to the plugins. */
    public void answerConfirm(MessageBoxResult result) {
        if (confirmListener == null) {
            throw new IllegalStateException("page " + getFormId() + " shows no confirm");
        }
        ConfirmCallBackListener listener = confirmListener;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, confirmCustomValue);
        confirmMessage = null;
        confirmListener = null;
        confirmCustomValue = null;
        host.confirmAnswered(this);
        if (listener.getType() == MessageCallBackType.Class && listener.getClassName() != null) {
            try {
                IConfirmCallBack callBack = (IConfirmCallBack) Class.forName(listener.getClassName()).getDeclaredConstructor().newInstance();
                callBack.confirmCallBack(event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("confirm callback " + listener.getClassName() + " can't be made", e);
            }
        } else {
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.confirmCallBack(event);
            }
        }
    }

    public void showLoading(LocaleString tip) {
        print("[loading] " + (tip == null ? "" : tip.toString()).trim());
    }

    /**
     * This stub does nothing here; on the platform it removes the loading mask that showLoading
     * put up.
     */
    public void hideLoading() {
    }

    public void openUrl(String url) {
        urls.add(url);
        print("[openUrl] " + url);
    }

    public void download(String url) {
        urls.add(url);
        print("[download] " + url);
    }

    /** Fails when the user can't use the control or field with this key (hidden or disabled). */
    public void checkUsable(String key) {
        if (hidden.contains(key)) {
            throw new IllegalStateException(key + " is hidden");
        }
        if (disabled.contains(key)) {
            throw new IllegalStateException(key + " is disabled");
        }
    }

    /** The user clicked a toolbar or tab item: itemClick, then for an operation item beforeDoOperation (Donothing). */
    public void clickItem(String itemKey) {
        for (Map.Entry<String, Map<String, String>> container : config.getItems().entrySet()) {
            String operation = container.getValue().get(itemKey);
            if (operation == null) {
                continue;
            }
            checkUsable(container.getKey());
            checkUsable(itemKey);
            String[] op = operation.split(":");
            Control control = getControl(container.getKey());
            control.itemClick(itemKey, op[0]);
            if (!op[0].isEmpty() && !closed) {
                BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new Donothing(op[0]));
                for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                    plugin.beforeDoOperation(args);
                }
                if ("deleteentry".equals(op[0]) && op.length > 1) {
                    int[] rows = model.getSelectRows(op[1]);
                    for (int i = rows.length - 1; i >= 0; i--) {
                        model.deleteEntryRow(op[1], rows[i]);
                    }
                }
            }
            return;
        }
        throw new IllegalArgumentException("form " + getFormId() + " has no toolbar item " + itemKey);
    }

    /** Reloads the page: new data, then afterCreateNewData and afterBindData again. */
    private void refresh() {
        model.createNewData();
        bindData();
    }

    /** What the page shows: caption, params, hidden/disabled keys, header fields and the controls' contents. */
    public String render() {
        StringBuilder out = new StringBuilder();
        out.append("== ").append(getFormId()).append(' ').append(caption()).append("  [").append(getPageId()).append("]\n");
        if (!parameter.getCustomParams().isEmpty()) {
            List<String> params = new ArrayList<>();
            for (Map.Entry<String, Object> param : parameter.getCustomParams().entrySet()) {
                String text = param.getValue() instanceof String ? (String) param.getValue() : json(param.getValue());
                params.add(param.getKey() + "=" + shorten(text, 60));
            }
            out.append("params: ").append(String.join(", ", params)).append('\n');
        }
        if (!hidden.isEmpty()) {
            out.append("hidden: ").append(String.join(", ", hidden)).append('\n');
        }
        if (!disabled.isEmpty()) {
            out.append("disabled: ").append(String.join(", ", disabled)).append('\n');
        }
        if (!config.getFields().isEmpty()) {
            List<String> fields = new ArrayList<>();
            for (String key : config.getFields().keySet()) {
                String text = FormDataModel.text(model.getValue(key));
                fields.add(key + "=" + (text == null ? "" : text));
            }
            out.append("fields: ").append(String.join(", ", fields)).append('\n');
        }
        for (Control control : controls.values()) {
            if (!hidden.contains(control.getKey())) {
                control.render(out);
            }
        }
        if (confirmMessage != null) {
            out.append("confirm waiting: ").append(confirmMessage).append('\n');
        }
        return out.toString();
    }

    private static String shorten(String text, int max) {
        String line = text == null ? "null" : text.replace('\n', ' ');
        return line.length() > max ? line.substring(0, max - 3) + "..." : line;
    }

    private static String json(Object value) {
        try {
            return shorten(JSON.toJSONString(value), 300);
        } catch (RuntimeException e) {
            return shorten(String.valueOf(value), 300);
        }
    }

    /** The page's line to the web client. */
    private class ClientViewProxy implements IClientViewProxy {
        public void addAction(String actionName, Object param) {
            print("[client] " + actionName + (param == null ? "" : " " + json(param)));
            if ("f5Refresh".equals(actionName)) {
                refresh();
            }
        }

        public void getClientLocalStorage(String key) {
            ClientCallBackEvent event = new ClientCallBackEvent(FormView.this, key, host.getLocalStorage().get(key));
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.clientCallBack(event);
            }
        }
    }

    /** The page's lock service: frees an object's lock from the page that holds it, or closes that page. */
    private class FormMutexService implements IFormMutexService {
        public void destoryLockingPage(String entityKey, String objId, String operationKey, boolean closePage, List<String> keepPageIds) {
            try (DataMutex mutex = DataMutex.create()) {
                String groupId = MutexHelper.getMutexGroupId(entityKey, operationKey);
                String pageId = mutex.getLockInfo(objId, groupId, entityKey).get("pageid");
                if (pageId == null || keepPageIds != null && keepPageIds.contains(pageId)) {
                    return;
                }
                FormView page = host.getViews().stream().filter(view -> pageId.equals(view.getPageId())).findFirst().orElse(null);
                if (closePage && page != null) {
                    page.close();
                    host.use(FormView.this);
                } else {
                    mutex.release(objId, groupId, entityKey);
                }
            }
        }
    }
}
