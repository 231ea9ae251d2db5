/*
 * Shows the outcome of a data-model validation run in an entry grid. afterCreateNewData parses the
 * JSON custom parameter "params" into a map and picks which list to show: the message list on
 * failure, or the warnMessage list on a warned success. It then passes that list to
 * fillEntryEntity, which writes one grid row per entry and colours each row's level cell.
 */
package kd.bos.designer.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 工具操作结果显示
 */
public class DataModelValidatorPlugin extends AbstractFormPlugin
{
	private static final String MODEL = "model";

	private static final String TYPE = "type";

	private static final String KEY = "key";

	private static final String NAME = "name";

	private static final String RESULT = "result";

	private static final String SUCCESS = "success";

	private static final String MESSAGE = "message";

	private static final String LEVEL = "level";

	private static final String ERROR = "error";

	private static final String INFO = "info";

	private static final String INFO_COLOR = "#FF991C";

	private static final String ERROR_COLOR = "#FB2323";

	private static final String ENTRY_ENTITY = "entryentity";

	@Override
	public void afterCreateNewData(EventObject e) {
		String params = (String) this.getView().getFormShowParameter().getCustomParam("params");
		@SuppressWarnings("unchecked")
		Map<String, Object> result = (Map<String, Object>) SerializationUtils.fromJsonString(params, Map.class);
		// A missing success flag counts as failure, so the message list is shown with error level.
		if (result.get(SUCCESS) == null || !(boolean) result.get(SUCCESS)) {
			Object errorList = result.get(MESSAGE);
			if (errorList instanceof List) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> error = (List<Map<String, Object>>) errorList;
				fillEntryEntity(error, false);
			}
		}
		else {
			// Warnings appear only when the run succeeded and warn is true; a plain success leaves
			// the grid without rows.
			if (result.get("warn") != null && (boolean) result.get("warn")) {
				Object warnMessage = result.get("warnMessage");
				if (warnMessage instanceof List) {
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> warn = (List<Map<String, Object>>) warnMessage;
					fillEntryEntity(warn, true);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void fillEntryEntity(List<Map<String, Object>> validatorInfos, boolean isSuccess) {
		// An empty list adds no rows and sets no styles.
		if (validatorInfos.isEmpty()) {
			return;
		}
		// All rows are created up front so that row index i matches list entry i in the setValue
		// calls below.
		this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, validatorInfos.size());

		List<CellStyle> cellStyles = new ArrayList<>(validatorInfos.size());

		for (int i = 0; i < validatorInfos.size(); i++) {
			Map<String, Object> validatorInfo = validatorInfos.get(i);
			this.getModel().setValue(MODEL, validatorInfo.get("dataModelNumber"), i);
			this.getModel().setValue(TYPE, validatorInfo.get("validatorType"), i);
			this.getModel().setValue(KEY, validatorInfo.get("validatorNumber"), i);
			this.getModel().setValue(NAME, validatorInfo.get("validatorName"), i);
			this.getModel().setValue(RESULT, validatorInfo.get("result"), i);

			// isSuccess only chooses the level text and colour: true gives info with INFO_COLOR,
			// false gives error with ERROR_COLOR.
			String level = isSuccess ? INFO : ERROR;
			String color = isSuccess ? INFO_COLOR : ERROR_COLOR;
			this.getModel().setValue(LEVEL, level, i);

			// Each style targets only the level cell of row i, so the other columns keep their
			// default colour.
			CellStyle style = new CellStyle();
			style.setFieldKey(LEVEL);
			style.setRow(i);
			style.setForeColor(color);
			cellStyles.add(style);
		}

		// Styles are applied once every row is filled, and updateView refreshes the grid so both
		// the values and the colours show.
		EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
		entryGrid.setCellStyle(cellStyles);
		this.getView().updateView(ENTRY_ENTITY);
	}

}
