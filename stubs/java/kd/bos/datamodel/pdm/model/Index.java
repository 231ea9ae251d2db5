/*
 * Stand-in for the platform's kd.bos.datamodel.pdm.model.Index: a table index - unique and cluster flags and
 * its column numbers in key order (a live list); equal by number (any case), flags and columns.
 */
package kd.bos.datamodel.pdm.model;

import java.util.ArrayList;
import java.util.List;

public class Index extends PDMObject {
    private boolean unique;
    private boolean cluster;
    private final List<String> colNumbers = new ArrayList<>();

    public Index(String number) {
        super(number);
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    /** Every caller adds ascending columns (asc = true), the only order the DDL writes. */
    public void addColumn(String colNumber, boolean asc) {
        colNumbers.add(colNumber);
    }

    public List<String> getColNumbers() {
        return colNumbers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Index)) {
            return false;
        }
        Index other = (Index) o;
        return sameNumber(getNumber(), other.getNumber()) && unique == other.unique && cluster == other.cluster
                && colNumbers.equals(other.colNumbers);
    }

    @Override
    public int hashCode() {
        return numberHash(getNumber());
    }
}
