/*
 * Stand-in for the platform's kd.bos.metadata.AbstractDesignMeta: a stored design-time metadata row - its id
 * (column FID) and number (FNUMBER).
 */
package kd.bos.metadata;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public abstract class AbstractDesignMeta {
    private String id;
    private String number;

    @SimplePropertyAttribute(name = "Id", alias = "FID", isPrimaryKey = true)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @SimplePropertyAttribute(name = "Number", alias = "FNUMBER")
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
