/*
 * Validator for the column entry; it differs from the base class only in the localized entry name
 * "字段" used in its messages.
 */
package kd.bos.designer.table;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * @desc 字段分录校验
 */
public class ColumnValidator extends AbstractValidator {

    public ColumnValidator(DynamicObjectCollection entryRows) {
        super(entryRows);
    }

    @Override
    protected String getEntryName() {
        return ResManager.loadKDString("字段", "ColumnValidator_0", BOS_DATAMODEL_PLUGIN);
    }
}
