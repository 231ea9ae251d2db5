/*
 * Lists columns so the user can pick some and return their column names. afterCreateNewData fills
 * one entry row per column from the JSON "param" show parameter and caches the indexes of rows
 * named in the comma-separated "selectColumn" parameter. afterBindData reads those indexes back
 * and preselects the rows, so the page cache carries the selection from row creation to binding.
 * OK sends the chosen column names to the parent and closes.
 */
package kd.bos.designer.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.meta.element.pdm.ColumnAp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 字段事件
 *
 */
public class ColumnPlugin extends AbstractFormPlugin {
    private static final String ENTRYENTITY = "entryentity";

    private static final String NAME = "name";

    private static final String NUMBER = "number";

    private static final String BTN_OK = "btnok";

    private static final String SELECT_INDEX = "selectIndex";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterBindData(EventObject e) {
        String index = this.getPageCache().get(SELECT_INDEX);
        if (StringUtils.isNotBlank(index)){
            EntryGrid entryGrid =  this.getView().getControl(ENTRYENTITY);
            int[] selectIndex = SerializationUtils.fromJsonString(index, int[].class);
            if (selectIndex.length > 0){
                // The first preselected row also becomes the focused row.
                entryGrid.selectRows(selectIndex,selectIndex[0]);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        fillEntryEntity();
    }


    private void fillEntryEntity(){
        List<ColumnAp> dmColumn = getDmColumn();
        // With no columns, no rows are created and no indexes are cached, so afterBindData selects
        // nothing.
        if (dmColumn.isEmpty()){
            return;
        }
        Set<String> selectColumn = getSelectColumn();

        List<Integer> selectIndex = new ArrayList<>(10);

        // Values are written at index i, so row order follows the order of the deserialized
        // columns.
        int[] row = this.getModel().batchCreateNewEntryRow(ENTRYENTITY,dmColumn.size());
        for (int i = 0; i < row.length; i++) {
            ColumnAp column = dmColumn.get(i);
            this.getModel().setValue(NAME,column.getName(),i);
            this.getModel().setValue(NUMBER,column.getColumnName(),i);
            // Matching is by exact column name. Example: selectColumn "fid,fname" and columns
            // [fid, fnumber, fname] give indexes [0,2], cached as "[0,2]".
            if (selectColumn.contains(column.getColumnName())){
                selectIndex.add(i);
            }
        }
        int[] indexes = selectIndex.stream().mapToInt(i -> i).toArray();
        this.getPageCache().put(SELECT_INDEX,SerializationUtils.toJsonString(indexes));

    }
    private List<ColumnAp> getDmColumn(){
       String column = (String) this.getView().getFormShowParameter().getCustomParam("param");
        if (StringUtils.isBlank(column)){
            return new ArrayList<>();
        }
      return SerializationUtils.fromJsonStringToList(column, ColumnAp.class);
    }

    private Set<String> getSelectColumn(){
        String selectColumn = (String) this.getView().getFormShowParameter().getCustomParam("selectColumn");
        if (StringUtils.isBlank(selectColumn)){
            return new HashSet<>(1);
        }
        Set<String> columnSet = new HashSet<>(16);
        // Parts are not trimmed, so "a, b" yields " b", which matches no column named "b".
        String[] columns = selectColumn.split(",");
        columnSet.addAll(Arrays.asList(columns));
        return columnSet;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals(key)){
            EntryGrid entryGrid =  this.getView().getControl(ENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // At least one selected row is required before anything is returned.
            if (selectRows.length < 1){
                this.getView().showTipNotification("请选择一行");
                return;
            }
            List<String> columns = new ArrayList<>(selectRows.length);
            for (int rowIndex : selectRows) {
                String number =(String) this.getModel().getValue(NUMBER,rowIndex);
                columns.add(number);
            }
            // The parent receives the column names as a list in the grid's selection order.
            this.getView().returnDataToParent(columns);
            this.getView().close();
        }

    }
}
