/*
 * Maps a property editor's form id to a converter. Only "bos_dm_relnode" yields a new
 * RelationNodePropertyConverter on each call; any other id, null included, returns null.
 */
package kd.bos.designer.property.alias;

/**
 * 属性转换器工厂：按属性编辑器的表单标识创建转换器，没有转换器的表单返回null
 */
public class DataModelPropertyConverterFactory {
    /**
     * 关系节点属性编辑表单（RelationNodePlugin）
     */
    public static final String FORM_RELATION_NODE = "bos_dm_relnode";

    private DataModelPropertyConverterFactory() {
    }

    public static IPropertyConverter create(String formId) {
        if (FORM_RELATION_NODE.equals(formId)) {
            return new RelationNodePropertyConverter();
        }
        return null;
    }
}
