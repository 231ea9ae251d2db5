/*
 * Stand-in for the platform's web client, and the program's start: opens a form by id (default
 * bos_dm_modellist) with optional custom params as JSON, then reads commands from standard input that fire
 * the user's actions on the active form and prints what the forms show. Usable from code too:
 * new Console().open(formId, params) gives the view, execute(commandLine) the printed text.
 */
package kd.bos.console;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.cache.CacheFactory;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.FormConfig;
import kd.bos.form.FormHost;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.DataModelDesigner;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class Console {
    public static final String DEFAULT_FORM = "bos_dm_modellist";
    private static final String HELP = String.join("\n",
            "commands (on the active form; <row> counts from 0):",
            "  show                               print the active form",
            "  forms                              list the open forms (* = active)",
            "  use <formId|pageId>                make an open form the active one",
            "  click <key> [paramsJson]           click a button (or any control, with the client's params)",
            "  op <itemKey>                       click a toolbar/tab item; an operation item also runs its operation",
            "  set <field> [<row>] <value>        set a header field, or an entry field (of the row, else the current row);",
            "                                     basedata fields take a primary key; null clears; JSON for maps/lists",
            "  select [<gridOrList>] <row>...     select grid or list rows (none: clear)",
            "  link <grid> <row>                  click a hyperlink cell",
            "  node <nodeId> [tree]               click a tree node",
            "  check [<tree>] <nodeId>...         check tree nodes (exactly these)",
            "  tab <tabKey> [tabControl]          select a tab page",
            "  search <searchKey> [text]          type text in a search box and press Enter",
            "  f7 <field>                         open a basedata field's selection list (prints its filters)",
            "  upload <file> [panel]              upload a file to the attachment panel",
            "  unupload <fileName> [panel]        remove an uploaded file",
            "  remove <value|*> [list]            remove an item (or all) from an F7 selected list",
            "  answer yes|no|ok|cancel            answer the waiting confirm",
            "  close [returnDataJson]             close the active form (returning the data to its opener)",
            "  bar <itemKey>                      click an item of the designer's bar",
            "  table <tableId|key|name>           open a table of the designer",
            "  prop <itemId> <property> <formId> [metaType]   open a designer property's editor form",
            "  alias <itemId> <property> <formId> [metaType]  ask for a designer property's display text",
            "  help                               this text;  quit / exit (console only)");

    private final FormHost host = new FormHost();

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Console console = new Console();
        String formId = args.length > 0 ? args[0] : DEFAULT_FORM;
        Map<String, Object> params = args.length > 1 ? parseMap(args[1]) : null;
        try {
            console.open(formId, params);
        } catch (RuntimeException e) {
            out.println(console.host.takeOutput() + "[failed] " + message(e));
            System.exit(1);
        }
        out.println(console.execute("show"));
        out.println("(type help for the commands)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        out.print("> ");
        out.flush();
        while ((line = in.readLine()) != null) {
            String command = line.trim();
            if ("quit".equals(command) || "exit".equals(command)) {
                break;
            }
            if (!command.isEmpty() && !command.startsWith("#")) {
                out.println(console.execute(command));
            }
            out.print("> ");
            out.flush();
        }
        DB.closeDatabases();
        out.println();
    }

    /** Opens a form as the top-level page (custom params may be null); a list form opens as a list. */
    public IFormView open(String formId, Map<String, Object> params) {
        FormConfig config = FormMetadataCache.getFormConfig(formId);
        FormShowParameter parameter;
        if (config != null && config.isList()) {
            parameter = new ListShowParameter();
            ((ListShowParameter) parameter).setBillFormId(formId);
        } else {
            parameter = new FormShowParameter();
            parameter.setFormId(formId);
        }
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return host.open(parameter);
    }

    public FormView getActiveView() {
        return host.getActiveView();
    }

    /** Runs one command line; returns what the forms showed, then the active form. */
    public String execute(String commandLine) {
        String[] parts = commandLine.trim().split("\\s+", 2);
        String command = parts[0].toLowerCase();
        String rest = parts.length > 1 ? parts[1].trim() : "";
        boolean render = true;
        try {
            switch (command) {
                case "help":
                    host.print(HELP);
                    render = false;
                    break;
                case "forms":
                    forms();
                    render = false;
                    break;
                case "show":
                    break;
                default:
                    run(command, rest);
                    break;
            }
        } catch (RuntimeException e) {
            host.print("[failed] " + message(e));
        }
        StringBuilder out = new StringBuilder(host.takeOutput());
        if (render) {
            FormView view = host.getActiveView();
            out.append(view == null ? "(no open form)\n" : view.render());
        }
        return out.toString();
    }

    private void run(String command, String rest) {
        FormView view = host.getActiveView();
        if (view == null) {
            throw new IllegalStateException("no open form");
        }
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        if (!"use".equals(command)) {
            FormView confirm = host.getConfirmView();
            ("answer".equals(command) && confirm != null ? confirm : view).beginRequest();
        }
        switch (command) {
            case "use":
                use(arg(args, 0, "formId or pageId"));
                break;
            case "click": {
                String key = arg(args, 0, "control key");
                String[] keyAndParams = rest.split("\\s+", 2);
                view.checkUsable(key);
                control(view, key, Control.class).click(keyAndParams.length > 1 ? parseMap(keyAndParams[1]) : null);
                break;
            }
            case "op":
                view.clickItem(arg(args, 0, "item key"));
                break;
            case "set":
                set(view, rest);
                break;
            case "select":
                select(view, args);
                break;
            case "link": {
                EntryGrid grid = control(view, arg(args, 0, "grid key"), EntryGrid.class);
                int row = Integer.parseInt(arg(args, 1, "row"));
                view.checkUsable(grid.getKey());
                grid.clickHyperLink(row);
                break;
            }
            case "node": {
                TreeView tree = args.length > 1 ? control(view, args[1], TreeView.class) : first(view, TreeView.class);
                view.checkUsable(tree.getKey());
                tree.clickNode(arg(args, 0, "node id"));
                break;
            }
            case "check": {
                List<String> ids = new ArrayList<>(Arrays.asList(args));
                TreeView tree;
                if (!ids.isEmpty() && view.getControl(ids.get(0)) instanceof TreeView) {
                    tree = view.getControl(ids.remove(0));
                } else {
                    tree = first(view, TreeView.class);
                }
                tree.checkNodes(ids);
                break;
            }
            case "tab": {
                Tab tab = args.length > 1 ? control(view, args[1], Tab.class) : first(view, Tab.class);
                tab.select(arg(args, 0, "tab key"));
                break;
            }
            case "search": {
                String[] keyAndText = rest.split("\\s+", 2);
                Search search = control(view, arg(args, 0, "search key"), Search.class);
                view.checkUsable(search.getKey());
                search.enter(keyAndText.length > 1 ? keyAndText[1] : "");
                break;
            }
            case "f7":
                f7(view, args);
                break;
            case "upload":
                upload(view, args);
                break;
            case "unupload": {
                AttachmentPanel panel = args.length > 1 ? control(view, args[1], AttachmentPanel.class) : first(view, AttachmentPanel.class);
                panel.remove(arg(args, 0, "file name"));
                break;
            }
            case "remove": {
                F7SelectedList list = args.length > 1 ? control(view, args[1], F7SelectedList.class) : first(view, F7SelectedList.class);
                String value = arg(args, 0, "value or *");
                list.userRemove("*".equals(value) ? null : value);
                break;
            }
            case "answer":
                answer(arg(args, 0, "yes, no, ok or cancel"));
                break;
            case "close":
                if (!rest.isEmpty()) {
                    view.returnDataToParent(parseValue(rest));
                }
                view.close();
                break;
            case "bar":
                first(view, DataModelDesigner.class).clickBar(arg(args, 0, "bar item key"));
                break;
            case "table":
                first(view, DataModelDesigner.class).clickTable(arg(args, 0, "table id, key or name"));
                break;
            case "prop":
            case "alias":
                first(view, DataModelDesigner.class).clickProperty(arg(args, 0, "item id"), arg(args, 1, "property name"),
                        arg(args, 2, "editor form id"), args.length > 3 ? args[3] : "dmmeta", "alias".equals(command));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command + " (type help)");
        }
    }

    private void forms() {
        FormView active = host.getActiveView();
        for (FormView view : host.getViews()) {
            host.print((view == active ? "* " : "  ") + view.getFormId() + "  [" + view.getPageId() + "]  " + view.caption()
                    + "  (" + view.getFormShowParameter().getOpenStyle().getShowType() + ")");
        }
    }

    private void use(String id) {
        for (FormView view : host.getViews()) {
            if (id.equals(view.getPageId()) || id.equals(view.getFormId())) {
                host.use(view);
                return;
            }
        }
        throw new IllegalArgumentException("no open form " + id);
    }

    private void set(FormView view, String rest) {
        String[] args = rest.split("\\s+", 3);
        String field = arg(args, 0, "field");
        FormDataModel model = (FormDataModel) view.getModel();
        if (model.fieldType(field) == null) {
            throw new IllegalArgumentException("form " + view.getFormId() + " has no field " + field);
        }
        view.checkUsable(field);
        String entry = model.entryOf(field);
        String value = rest.split("\\s+", 2).length > 1 ? rest.split("\\s+", 2)[1] : "";
        if (entry == null) {
            model.setValue(field, parseValue(value));
            return;
        }
        int row = model.getEntryCurrentRowIndex(entry);
        if (args.length > 2 && args[1].matches("\\d+")) {
            row = Integer.parseInt(args[1]);
            value = args[2];
        }
        EntryGrid grid = view.getControl(entry);
        grid.selectRows(row);
        model.setValue(field, parseValue(value), row);
    }

    private void select(FormView view, String[] args) {
        List<String> rows = new ArrayList<>(Arrays.asList(args));
        Control control;
        if (!rows.isEmpty() && !rows.get(0).matches("\\d+")) {
            control = control(view, rows.remove(0), Control.class);
        } else {
            control = view.getConfig().isList() ? view.getControl(view.getConfig().getListControl()) : first(view, EntryGrid.class);
        }
        view.checkUsable(control.getKey());
        int[] indexes = rows.stream().mapToInt(Integer::parseInt).toArray();
        if (control instanceof BillList) {
            ((BillList) control).selectRows(indexes);
        } else if (control instanceof EntryGrid) {
            ((EntryGrid) control).clickRows(indexes);
        } else {
            throw new IllegalArgumentException(control.getKey() + " is not a grid or list");
        }
    }

    private void f7(FormView view, String[] args) {
        String field = arg(args, 0, "basedata field");
        BasedataEdit edit = control(view, field, BasedataEdit.class);
        view.checkUsable(field);
        ListShowParameter parameter = edit.openF7();
        List<String> filters = new ArrayList<>();
        for (QFilter filter : parameter.getListFilterParameter().getQFilters()) {
            filters.add(filter.toString());
        }
        host.print("[f7] " + parameter.getBillFormId() + (filters.isEmpty() ? "" : " where " + String.join(" and ", filters)));
    }

    private void upload(FormView view, String[] args) {
        File file = new File(arg(args, 0, "file"));
        AttachmentPanel panel = args.length > 1 ? control(view, args[1], AttachmentPanel.class) : first(view, AttachmentPanel.class);
        view.checkUsable(panel.getKey());
        String url;
        try (InputStream in = new FileInputStream(file)) {
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), in, 3600);
        } catch (IOException e) {
            throw new IllegalArgumentException("file " + file + " can't be read: " + e.getMessage());
        }
        host.print("[upload] " + file.getName() + " -> " + url);
        panel.upload(file.getName(), url);
    }

    private void answer(String answer) {
        FormView view = host.getConfirmView();
        if (view == null) {
            throw new IllegalStateException("no confirm is waiting");
        }
        MessageBoxResult result = null;
        for (MessageBoxResult candidate : MessageBoxResult.values()) {
            if (candidate.name().equalsIgnoreCase(answer)) {
                result = candidate;
            }
        }
        if (result == null || result == MessageBoxResult.None) {
            throw new IllegalArgumentException("answer yes, no, ok or cancel");
        }
        view.answerConfirm(result);
    }

    private static <T extends Control> T control(FormView view, String key, Class<T> type) {
        Control control = view.getControl(key);
        if (!type.isInstance(control)) {
            throw new IllegalArgumentException("form " + view.getFormId() + " has no " + type.getSimpleName() + " " + key);
        }
        return type.cast(control);
    }

    private static <T extends Control> T first(FormView view, Class<T> type) {
        for (Control control : view.getControls().values()) {
            if (type.isInstance(control)) {
                return type.cast(control);
            }
        }
        throw new IllegalArgumentException("form " + view.getFormId() + " has no " + type.getSimpleName());
    }

    private static String arg(String[] args, int index, String what) {
        if (args.length <= index) {
            throw new IllegalArgumentException("missing " + what + " (type help)");
        }
        return args[index];
    }

    /** A typed value: null, a JSON map or list, a "quoted" text, else the text as typed. */
    static Object parseValue(String text) {
        String value = text.trim();
        if ("null".equals(value)) {
            return null;
        }
        if (value.startsWith("{") || value.startsWith("[")) {
            return JSON.parse(value, Feature.OrderedField);
        }
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseMap(String text) {
        Object value = parseValue(text);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("not a JSON object: " + text);
        }
        return (Map<String, Object>) value;
    }

    /** The exception's innermost message, with where it was thrown. */
    static String message(Throwable e) {
        Throwable cause = e;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        String text = cause.getClass().getSimpleName() + ": " + cause.getMessage();
        for (StackTraceElement element : cause.getStackTrace()) {
            if (element.getClassName().startsWith("kd.bos.designer")) {
                return text + " (at " + element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber() + ")";
            }
        }
        return text;
    }
}
