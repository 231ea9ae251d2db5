/*
 * Turns a flat list of property maps, each tagged by "_Type_", into one TableAp. Column, index and
 * primary key maps are nested under the table map, which is then deserialized with the physical
 * data model serializer.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.metadata.dao.AbstractMetadataSerializer;
import kd.bos.metadata.dao.MetadataSerializer;

public class DataModelPropertyHelper {
    private static final String MODEL_TYPE = "PhysicalDataModel";

    public static TableAp buildTableAp(List<Map<String, Object>> param) {
        if (param.isEmpty()) {
            return null;
        }
        Map<String, Object> tableParam = null;
        List<Map<String, Object>> columnAp = new ArrayList<>(10);
        List<Map<String, Object>> indexAp = new ArrayList<>(10);
        Map<String, Object> primaryKeyAp = null;
        // Maps of any other type are ignored. If several TableAp or PrimaryKeyAp maps occur, the
        // last one wins.
        for (int i = 0; i < param.size(); i++) {
            Map<String, Object> map = param.get(i);
            String type = (String) map.get("_Type_");
            if ("ColumnAp".equals(type)) {
                columnAp.add(map);
            } else if ("IndexAp".equals(type)) {
                indexAp.add(map);
            } else if ("PrimaryKeyAp".equals(type)) {
                primaryKeyAp = map;
            } else {
                if ("TableAp".equals(type)) {
                    tableParam = map;
                }
            }
        }
        if (tableParam == null) {
            return null;
        }
        // Keys are written into the caller's own table map, so the input list is changed. For
        // example, one TableAp map and two ColumnAp maps give a table map whose "Columns" entry
        // holds both column maps.
        if (!columnAp.isEmpty()) {
            tableParam.put("Columns", columnAp);
        }
        if (!indexAp.isEmpty()) {
            tableParam.put("Indexs", indexAp);
        }
        if (primaryKeyAp != null) {
            tableParam.put("DMPrimaryKey", primaryKeyAp);
        }
        AbstractMetadataSerializer serializer = new MetadataSerializer(MODEL_TYPE);
        return (TableAp)serializer.deserializeFromMap(tableParam, null);
    }
}
