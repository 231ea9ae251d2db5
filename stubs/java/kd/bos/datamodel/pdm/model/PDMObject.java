/*
 * Stand-in for the platform's kd.bos.datamodel.pdm.model.PDMObject: the common base of the PDM model's
 * Table, Column, Index and PrimaryKey - a number (the database name) and the "modified" mark that the
 * element mapping copies from the edited element (PDMValidator reports faults of unmarked objects at a lower level).
 */
package kd.bos.datamodel.pdm.model;

import java.util.Locale;

public abstract class PDMObject {
    private String number;
    private boolean modified;

    protected PDMObject(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /** Database names compare without regard to case. */
    static boolean sameNumber(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    static int numberHash(String number) {
        return number == null ? 0 : number.toUpperCase(Locale.ENGLISH).hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + number + "]";
    }
}
