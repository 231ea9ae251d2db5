package kd.bos.designer.property.alias;

/**
 * 属性转换器：把属性编辑器保存的属性值转换为设计器上显示的别名
 */
public interface IPropertyConverter {

    /**
     * @param context 属性所在元素的上下文（设计器传入的元素列表）
     * @param itemId  属性所在元素的id
     */
    void setContext(Object context, String itemId);

    void setModelType(String modelType);

    Object convert(Object value);
}
