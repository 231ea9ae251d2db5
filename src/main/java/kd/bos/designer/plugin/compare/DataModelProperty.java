/*
 * Lists column, index and primary-key attributes, each bound to a MultiLangEnumBridge that
 * supplies its display label when getValue is called.
 */
package kd.bos.designer.plugin.compare;

import kd.bos.multilang.MultiLangEnumBridge;

/**
 * @Description 模型属性
 */
public enum DataModelProperty {

	/**
	 * Constants columnName through columnPrecision describe column attributes, and each label key
	 * is in the bos-datamodel-plugin project.
	 */
	columnName(new MultiLangEnumBridge("字段名", "DataModelProperty_0", "bos-datamodel-plugin")),

	columnType(new MultiLangEnumBridge("字段类型", "DataModelProperty_1", "bos-datamodel-plugin")),

	isNotNull(new MultiLangEnumBridge("允许为空", "DataModelProperty_2", "bos-datamodel-plugin")),

	columnDef(new MultiLangEnumBridge("默认值", "DataModelProperty_3", "bos-datamodel-plugin")),

	columnLength(new MultiLangEnumBridge("长度", "DataModelProperty_4", "bos-datamodel-plugin")),

	columnPrecision(new MultiLangEnumBridge("精度", "DataModelProperty_5", "bos-datamodel-plugin")),

	/**
	 * indexName through indexColumnAps describe index attributes, while pk and pkColumnList
	 * describe the primary key.
	 */
	indexName(new MultiLangEnumBridge("索引名", "DataModelProperty_6", "bos-datamodel-plugin")),

	isUnique(new MultiLangEnumBridge("唯一索引", "DataModelProperty_7", "bos-datamodel-plugin")),

	isCluster(new MultiLangEnumBridge("是否聚集", "DataModelProperty_8", "bos-datamodel-plugin")),

	indexColumnAps(new MultiLangEnumBridge("索引列", "DataModelProperty_9", "bos-datamodel-plugin")),

	pk(new MultiLangEnumBridge("主键名", "DataModelProperty_10", "bos-datamodel-plugin")),

	pkColumnList(new MultiLangEnumBridge("主键列", "DataModelProperty_11", "bos-datamodel-plugin"));

	/**
	 * Holds the default Chinese text and the resource key, so the label is loaded on each call
	 * rather than fixed when the class loads.
	 */
	private final MultiLangEnumBridge multiLangBridge;

	private DataModelProperty(MultiLangEnumBridge multiLangBridge) {
		this.multiLangBridge = multiLangBridge;
	}

	/**
	 * Returns the text loaded for the constant's key; for example, columnLength loads key
	 * DataModelProperty_4, whose given default text is 长度.
	 */
	public String getValue() {
		return this.multiLangBridge.loadKDString();
	}
}
