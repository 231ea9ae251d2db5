/*
 * Opens two forms directly with console.open: the column picker with a JSON list of three columns
 * and fnumber preselected, then the compare chart.
 */
package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.console.Console;
import kd.bos.designer.ConsoleTestSupport;

/**
 * Forms that no plugin of the project opens, opened as the platform would: the column picker (compass job 24)
 * and the compare chart (25).
 */
class DataModelPickerFormsTest {

    @Test
    void columnPickerAndCompareChartOpen() {
        Console console = ConsoleTestSupport.console("pickers");
        String columns = "[{\"columnName\":\"fid\",\"name\":{\"zh_CN\":\"ID\"}},{\"columnName\":\"fnumber\",\"name\":{\"zh_CN\":\"No\"}},"
                + "{\"columnName\":\"fname\",\"name\":{\"zh_CN\":\"Name\"}}]";
        // selectColumn fnumber makes row 1, the second column, the preselected row.
        console.open("bos_modelasset_column", Map.of("param", columns, "selectColumn", "fnumber"));
        String picker = console.execute("show");
        assertTrue(picker.contains("(3 rows, selected [1])") && picker.contains("[0] name=ID, number=fid"), picker);
        // select with no index clears the selection, so OK gives the choose-a-row tip. Rows 0 and
        // 2 then return their column names in order.
        console.execute("select");
        assertTrue(console.execute("click btnok").contains("[tip] 请选择一行"));
        console.execute("select 0 2");
        assertTrue(console.execute("click btnok").contains("[close] bos_modelasset_column returns [\"fid\",\"fname\"]"));

        console.open("bos_dm_comparechart", null);
        assertTrue(console.execute("show").contains("chart histogramchartap: x x轴 [Mon"));
    }
}
