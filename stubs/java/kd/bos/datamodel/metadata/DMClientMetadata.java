/*
 * Stand-in for the platform's kd.bos.datamodel.metadata.DMClientMetadata: a flat list of elements (Items) as
 * the designer client takes them - the table editor returns a table and its columns, indexes and key this way.
 */
package kd.bos.datamodel.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.datamodel.meta.element.BaseControl;

public class DMClientMetadata {
    private List<BaseControl> items = new ArrayList<>();

    @CollectionPropertyAttribute(name = "Items")
    public List<BaseControl> getItems() {
        return items;
    }

    public void setItems(List<BaseControl> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }
}
