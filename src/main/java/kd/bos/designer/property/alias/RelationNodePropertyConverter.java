/*
 * Turns a relation node value into the name of the column it references. setContext must supply
 * the designer's element list before convert runs. convert returns null when the context is not a
 * List, the value is not a Map whose ColumnIds is a List, that list is empty, or no TableAp can be
 * built from the context.
 */
package kd.bos.designer.property.alias;

import java.util.List;
import java.util.Map;

import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.designer.property.DataModelPropertyHelper;

/**
 * 关系节点属性转换器：关系节点的值（RelNode）转换为所引用字段的字段名
 */
public class RelationNodePropertyConverter implements IPropertyConverter {
    private Object context;
    private String itemId;
    private String modelType;

    @Override
    public void setContext(Object context, String itemId) {
        this.context = context;
        this.itemId = itemId;
    }

    @Override
    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    @Override
    public Object convert(Object value) {
        if (!(context instanceof List)) {
            return null;
        }
        if (!(value instanceof Map) || !(((Map<String, Object>) value).get("ColumnIds") instanceof List)) {
            return null;
        }
        Map<String, Object> relNode = (Map<String, Object>) value;
        List<Map<String, Object>> columnIdList = (List<Map<String, Object>>) relNode.get("ColumnIds");
        if (columnIdList.isEmpty()) {
            return null;
        }
        TableAp tableAp = DataModelPropertyHelper.buildTableAp((List<Map<String, Object>>) context);
        if (tableAp == null) {
            return null;
        }
        // Only the first ColumnIds entry is used; for [{DMRefId:"c1"}, {DMRefId:"c2"}] the result
        // is the name of column c1.
        return tableAp.getColumnName((String) columnIdList.get(0).get("DMRefId"));
    }
}
