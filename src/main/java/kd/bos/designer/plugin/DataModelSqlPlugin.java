/*
 * Lists the script files the opener passes in and sends them back on OK. The custom param
 * sqlParameter maps each model number to a map from file name to script text, and
 * afterCreateNewData adds one entry row per file. Clicking a file name opens a modal content form
 * with that file's script, looked up again from the param. OK merges all files into one map and
 * returns it with submit data when openType is "designer", or with export data otherwise. The
 * description field is visible and returned only in the designer case.
 */
package kd.bos.designer.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 差量脚本页面（bos_dm_submit 提交/生成脚本，bos_dm_sql 脚本预览）：列出差量脚本文件，点击文件名查看脚本
 *
 */
public class DataModelSqlPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final String BOS_DM_SQLCONTENT = "bos_dm_sqlcontent";
    private static final String ENTRYENTITY = "entryentity";
    private static final String FILENAME = "filename";
    private static final String MODELNUMBER = "modelnumber";
    private static final String DESCRIPTION = "description";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    private static final String SQL_PARAMETER = "sqlParameter";
    private static final String TRUE = "true";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, BTN_CANCEL);
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Outside the designer, description is hidden, since click returns it only for openType
        // "designer".
        if (!"designer".equals(this.getView().getFormShowParameter().getCustomParam("openType"))) {
            this.getView().setVisible(Boolean.FALSE, DESCRIPTION);
        }
        Map<String, Map<String, String>> sqlParameter = getSqlParameter();
        // Row order follows the iteration order of the maps passed in; for example {m1:{a.sql,
        // b.sql}, m2:{c.sql}} gives three rows, two tagged m1 and one tagged m2.
        for (Map.Entry<String, Map<String, String>> model : sqlParameter.entrySet()) {
            for (String fileName : model.getValue().keySet()) {
                int row = this.getModel().createNewEntryRow(ENTRYENTITY);
                this.getModel().setValue(FILENAME, fileName, row);
                this.getModel().setValue(MODELNUMBER, model.getKey(), row);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int row = event.getRowIndex();
        String fileName = (String) this.getModel().getValue(FILENAME, row);
        String modelNumber = (String) this.getModel().getValue(MODELNUMBER, row);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BOS_DM_SQLCONTENT);
        parameter.setCaption(fileName);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The grid holds only the file name and model number, so the script text is fetched from
        // the show parameter using both keys of the clicked row.
        parameter.setCustomParam("sqlContent", getSqlParameter().get(modelNumber).get(fileName));
        this.getView().showForm(parameter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_CANCEL.equals(key)) {
            this.getView().close();
            return;
        }
        if (!BTN_OK.equals(key)) {
            return;
        }
        // The merged map is keyed by file name alone: when two models have a file with the same
        // name, the model merged later overwrites the earlier entry.
        Map<String, String> sqlMap = new HashMap<>(16);
        getSqlParameter().values().forEach(sqlMap::putAll);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> result = new HashMap<>(8);
        result.put("sqlMap", sqlMap);
        // This uses the same openType test as afterCreateNewData, so description is returned only
        // when the field was shown.
        if ("designer".equals(showParameter.getCustomParam("openType"))) {
            result.put("submit", TRUE);
            result.put(DESCRIPTION, this.getModel().getValue(DESCRIPTION));
        } else {
            // The export branch copies modelId, number and bizAppId from this page's own custom
            // params unchanged.
            result.put("exportSql", TRUE);
            result.put("modelId", showParameter.getCustomParam("modelId"));
            result.put("number", showParameter.getCustomParam("number"));
            result.put("bizAppId", showParameter.getCustomParam("bizAppId"));
        }
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * A missing param gives an empty map, so the page opens with no rows and OK returns an empty
     * sqlMap. The generic cast is unchecked, so a Map with other element types fails only when its
     * entries are read.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, String>> getSqlParameter() {
        Object sqlParameter = this.getView().getFormShowParameter().getCustomParam(SQL_PARAMETER);
        return sqlParameter == null ? new HashMap<>(0) : (Map<String, Map<String, String>>) sqlParameter;
    }
}
