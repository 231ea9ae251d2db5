/*
 * Stand-in for the platform's kd.bos.form.control.events.datamodel.TableClickEvent: the user opened a table
 * of the data-model designer - its item id, table name and the param {table, fields} taken from the
 * designer's content; the source is the designer control.
 */
package kd.bos.form.control.events.datamodel;

import java.util.EventObject;
import java.util.Map;

public class TableClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String itemId;
    private final String tableName;
    private final Map<String, Object> param;

    public TableClickEvent(Object source, String itemId, String tableName, Map<String, Object> param) {
        super(source);
        this.itemId = itemId;
        this.tableName = tableName;
        this.param = param;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
