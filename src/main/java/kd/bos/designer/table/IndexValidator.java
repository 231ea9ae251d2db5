/*
 * Validator for the index entry; it differs from the base class only in the localized entry name
 * "索引" used in its messages.
 */
package kd.bos.designer.table;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * @desc 索引（主键）分录校验
 */
public class IndexValidator extends AbstractValidator {

    public IndexValidator(DynamicObjectCollection entryRows) {
        super(entryRows);
    }

    @Override
    protected String getEntryName() {
        return ResManager.loadKDString("索引", "IndexValidator_0", BOS_DATAMODEL_PLUGIN);
    }
}
