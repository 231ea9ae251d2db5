/*
 * Stand-in for the platform's kd.bos.datamodel.meta.element.pdm.RefColumnAp: a reference to a column of the same
 * table by its id (DMRefId), used by indexes, primary keys and reference nodes.
 */
package kd.bos.datamodel.meta.element.pdm;

import java.util.Objects;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.datamodel.meta.element.BaseControl;

public class RefColumnAp extends BaseControl {
    private String refId;

    @SimplePropertyAttribute(name = "DMRefId")
    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RefColumnAp && Objects.equals(refId, ((RefColumnAp) o).refId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(refId);
    }
}
