/*
 * Shows SQL text passed in the sqlContent custom parameter in the form's code editor control once
 * the form's data is created.
 */
package kd.bos.designer.plugin;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 表单插件 ViewSqlContentPlugin
 * 
 */
public class ViewSqlContentPlugin extends AbstractFormPlugin {
	private static final String CODE_EDIT = "codeeditap";
	/**
	 * 初始化
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		CodeEdit codeEdit = this.getView().getControl(CODE_EDIT);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String sqlContent = (String) parameter.getCustomParam("sqlContent");
        // Blank or missing content leaves the editor with its default text.
        if(StringUtils.isNotBlank(sqlContent)) {
			codeEdit.setText(sqlContent);
		}
	}
	
}
