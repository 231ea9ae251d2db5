/*
 * Stand-in for the platform's kd.bos.datamodel.meta.element.DataModelBaseElement: the common part of every
 * data-model element - id, key, name, parent id and sequence - serialized as Id, Key, Name, ParentId, Seq.
 */
package kd.bos.datamodel.meta.element;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public abstract class DataModelBaseElement {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private int seq;

    @SimplePropertyAttribute(name = "Id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @SimplePropertyAttribute(name = "Key")
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @SimplePropertyAttribute(name = "Name")
    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    @SimplePropertyAttribute(name = "ParentId")
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    @SimplePropertyAttribute(name = "Seq")
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (key != null ? key : id) + "]";
    }
}
