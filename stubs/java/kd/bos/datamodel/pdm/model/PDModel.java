/*
 * Stand-in for the platform's kd.bos.datamodel.pdm.model.PDModel: a data model's number, name and the flat,
 * live list of the tables of all its packages.
 */
package kd.bos.datamodel.pdm.model;

import java.util.ArrayList;
import java.util.List;

public class PDModel {
    private final String number;
    private final String name;
    private final List<Table> tables = new ArrayList<>();

    public PDModel(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public List<Table> getTables() {
        return tables;
    }
}
