/*
 * Stand-in for the platform's kd.bos.entity.datamodel.IDataModel: a form's data - one DynamicObject with the
 * header fields of forms.json and its entries' rows; setValue fires propertyChanged except between
 * beginInit and endInit.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    /** A header field's value, or an entry field's value in the entry's current row. */
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryData(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    void beginInit();

    void endInit();
}
