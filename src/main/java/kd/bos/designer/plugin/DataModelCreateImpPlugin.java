/*
 * Extends the data-model creation form for PDM import. The number field starts with the number the
 * opener passed. On OK, once check and numberCheck both pass, it hands the built creation
 * parameters back and closes instead of creating the model here.
 */
package kd.bos.designer.plugin;

import java.util.EventObject;

import kd.bos.form.control.Control;

/**
 * PDM导入：填写新模型的信息，返回创建参数（由导入页面完成导入）
 *
 */
public class DataModelCreateImpPlugin extends DataModelCreatePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue(NUMBER, this.getView().getFormShowParameter().getCustomParam(NUMBER));
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (!OK.equals(key)) {
            super.click(evt);
            return;
        }
        if (!check("") || !numberCheck("")) {
            return;
        }
        this.getView().returnDataToParent(buildCreateParam());
        this.getView().close();
    }
}
