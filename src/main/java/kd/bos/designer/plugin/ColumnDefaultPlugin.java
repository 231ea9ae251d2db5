/*
 * Edits a column's default value with an input field matched to the column's data type.
 * afterCreateNewData reads the type code, current value and precision from the show parameters,
 * shows and fills the field chosen by getFieldKey, and remembers that field key in the page cache.
 * Clicking OK reads the remembered field and returns its value as a string to the parent under
 * "value".
 */
package kd.bos.designer.plugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 列默认值页面插件
 *
 */
public class ColumnDefaultPlugin extends AbstractFormPlugin {


    private static final String COLUMN_TYPE = "columntype";

    private static final String VARCHAR="varchar";

    private static final String INTEGER = "integer";

    private static final String BIGINT = "bigint";

    private static final String DECIMAL = "decimal";

    private static final String CURRENT_KEY = "currentKey";

    private static final String VARCHAR_LIST="varcharlist";

    private static final String DATE_LIST="datelist";

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String type = (String) parameter.getCustomParam(COLUMN_TYPE);
        String value = (String) parameter.getCustomParam("columnValue");
        // Without a passed precision, numbers are rounded to whole values.
        int precision = 0;
        Object param = parameter.getCustomParam("precision");
        if (param != null){
            precision = (int)param;
        }
        initFieldVisible(type,value,precision);

    }


    private void initFieldVisible(String type,String value, int precision){
        Object fieldValue = value;
        // The type parameter must be the integer code of a DataType as text; anything else makes
        // parseInt throw.
        DataType currentType = DataType.valueOf(Integer.parseInt(type));
        String currentKey = this.getFieldKey(currentType);
        if (isNumberType(type) && StringUtils.isNotBlank(value)){
            try {
                // Example: "3.14159" with precision 2 gives 3.14, and "2.5" with precision 0 gives
                // 3 because halves round up.
                fieldValue = new BigDecimal(value).setScale(precision,BigDecimal.ROUND_HALF_UP);
            } catch (NumberFormatException e) {
                this.getView().showErrorNotification("数值类型默认值有误。");
                // An unparsable number is reported and replaced by 0, and the field is still
                // shown.
                fieldValue = 0;
            }
        }
        // VARCHAR and DATETIME also show a list field preset to the raw value, next to the main
        // field; DATETIME's main field is "varchar" because getFieldKey falls back to it.
        if (currentType == DataType.VARCHAR){
            this.getView().setVisible(true,VARCHAR_LIST);
            this.getModel().setValue(VARCHAR_LIST,value);
        }else if (currentType == DataType.DATETIME){
            this.getView().setVisible(true,DATE_LIST);
            this.getModel().setValue(DATE_LIST,value);
        }
        this.getView().setVisible(true,currentKey);
        this.getModel().setValue(currentKey,fieldValue);
        this.getPageCache().put(CURRENT_KEY,currentKey);
    }

    private String getFieldKey(DataType currentType){
        // Every type not listed below, DATETIME included, is edited in the text field.
        String currentKey = VARCHAR;
        if(currentType == DataType.INT || currentType == DataType.SMALLINT){
            currentKey = INTEGER;
        }else if (currentType == DataType.BIGINT){
            currentKey = BIGINT;
        }else if (currentType == DataType.DECIMAL){
            currentKey = DECIMAL;
        }
        return currentKey;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        Map<String,Object> res = new HashMap<>(2);
        if (BTN_OK.equals(key)){
            String currentKey = this.getPageCache().get(CURRENT_KEY);
            // The value is read from whichever field was shown, so an empty field returns the text
            // "null".
            String value = String.valueOf(this.getModel().getValue(currentKey));
            res.put("value",value);
            this.getView().returnDataToParent(res);
            this.getView().close();
        }

    }

    /**
     * SMALLINT counts as numeric and shares the integer field with INT.
     */
    private boolean isNumberType(String type){
        DataType  currentType = DataType.valueOf(Integer.parseInt(type));
        return currentType == DataType.INT || currentType == DataType.SMALLINT ||
                currentType == DataType.BIGINT || currentType ==DataType.DECIMAL;
    }
}
