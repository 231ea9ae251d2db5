/*
 * Stand-in for the platform's kd.bos.datamodel.meta.element.BaseControl: an element the table editor handles
 * as one item (a table, column, index, primary key or column reference).
 */
package kd.bos.datamodel.meta.element;

public abstract class BaseControl extends DataModelBaseElement {
}
