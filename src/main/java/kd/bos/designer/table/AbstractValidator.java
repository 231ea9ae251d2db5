/*
 * Checks that every row of an entry collection has a value for each configured field, adding one
 * localized message per empty cell to a ValidatorResult. Subclasses only supply the entry name
 * shown in the messages. Fields come from setValidatorField before validator() runs; with no
 * fields, or a null row collection, the result has no messages and counts as success.
 */
package kd.bos.designer.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @desc 分录校验：校验的字段在每一行都必须有值
 */
public abstract class AbstractValidator {

    protected static final String BOS_DATAMODEL_PLUGIN = "bos-datamodel-plugin";

    private final DynamicObjectCollection entryRows;

    private List<String> validatorField = new ArrayList<>(10);

    protected AbstractValidator(DynamicObjectCollection entryRows) {
        this.entryRows = entryRows;
    }

    public void setValidatorField(List<String> validatorField) {
        // Null is replaced by an empty list, so validator() never iterates a null field list.
        this.validatorField = validatorField == null ? new ArrayList<>(0) : validatorField;
    }

    /**
     * 分录的名称，用于提示信息
     */
    protected abstract String getEntryName();

    public ValidatorResult validator() {
        ValidatorResult result = new ValidatorResult();
        if (entryRows == null) {
            return result;
        }
        // Row numbers in messages are 1-based: an empty field f in the third row gives a message
        // naming the entry, row 3 and f.
        int rowNum = 0;
        for (DynamicObject row : entryRows) {
            rowNum++;
            for (String field : validatorField) {
                if (isEmpty(row.get(field))) {
                    result.addMessage(String.format(ResManager.loadKDString("%1$s第%2$s行：%3$s不能为空。",
                            "AbstractValidator_0", BOS_DATAMODEL_PLUGIN), getEntryName(), rowNum, field));
                }
            }
        }
        return result;
    }

    /**
     * A Collection counts as empty only when it has no elements; every other value, null included,
     * is judged by StringUtils.isBlank.
     */
    protected boolean isEmpty(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return StringUtils.isBlank(value);
    }
}
