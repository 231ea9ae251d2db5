/*
 * Stand-in for the platform's kd.bos.datamodel.pdm.model.PrimaryKey: a table's primary-key constraint - its name,
 * cluster flag and column numbers in key order (a live list); equal by name (any case), flag and columns.
 */
package kd.bos.datamodel.pdm.model;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKey extends PDMObject {
    private boolean cluster;
    private final List<String> colNumbers = new ArrayList<>();

    public PrimaryKey(String number) {
        super(number);
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public void addCol(String colNumber) {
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
        if (!(o instanceof PrimaryKey)) {
            return false;
        }
        PrimaryKey other = (PrimaryKey) o;
        return sameNumber(getNumber(), other.getNumber()) && cluster == other.cluster
                && colNumbers.equals(other.colNumbers);
    }

    @Override
    public int hashCode() {
        return numberHash(getNumber());
    }
}
