/*
 * Form plugin for a data model comparison page. When new data is created it fills a histogram
 * chart with fixed category and value arrays, and it can point an embedded iframe at a parameter
 * string built from the form's custom parameters and two encoded model contents.
 */
package kd.bos.designer.plugin;

import java.util.EventObject;

import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DataModelComparePlugin extends AbstractFormPlugin {

    private static final String LAST_MODEL = "lastModel";
    private static final String CURRENT_MODEL = "currentModel";
    private static final String IFRAME_AP = "iframeap";

    /**
     * Runs once new data is created, and its only work is filling the chart.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        //histogramchartap
        this.buildHistogramChartAp();
    }

    /**
     * Loads the comparison into the iframe by setting its source to the string from getUrlParams.
     */
    private void showCompareView(String currentModel, String lastModel) {
        IFrame frame = this.getView().getControl(IFRAME_AP);
        frame.setSrc(this.getUrlParams(currentModel,lastModel));
    }

    private void buildHistogramChartAp(){

        HistogramChart chart = this.getControl("histogramchartap");
        Axis xAxis = chart.createXAxis("x轴", AxisType.category);
        //设置x轴坐标名称
        xAxis.setCategorys(new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun","Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"});
        chart.createYAxis("y轴", AxisType.value);

        //创建一个数据系列 name为 数据
        BarSeries series = chart.createSeries("数据");
        //设置数据，数据和坐标轴坐标一一对应
        series.setData(new Integer[]{10, 52, 200, 334, 390, 330, 220,10, 52, 200, 334, 390, 330, 220});
        //显示图例
        chart.setShowLegend(true);
        //显示提示
        chart.setShowTooltip(true);
        //显示标题
        chart.setShowTitle(true);
        //绑定数据
        chart.bindData(null);
    }

    /**
     * Builds a string of key#value pairs joined by &. filePath joins the model number and the two
     * commit ids with "$$", so "m1", "a1" and "b2" give "m1$$a1$$b2", and a missing custom
     * parameter appears as the text null. The current model goes under gitrepository and the last
     * model under projecturl, both passed through Encrypters.encode.
     */
    private String getUrlParams(String currentModel, String lastModel) {

        String uuid = "test";
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String filePath = (String) parameter.getCustomParam("modelNumber");
        String personalgitrepository = "";
        String oldCommitId = (String) parameter.getCustomParam("oldCommitId");
        String newCommitId = (String) parameter.getCustomParam("newCommitId");
        filePath = filePath+"$$" + oldCommitId + "$$" + newCommitId;
        String type = "log";
        String currentModelContent = Encrypters.encode(currentModel);
        String lastModelContent = Encrypters.encode(lastModel);

        String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
        String pageId = this.getView().getPageId();
        String isSave = "false";

        return "uuid#" + uuid + "&pageid#" + pageId + "&projecturl#" + lastModelContent + "&gitrepository#" + currentModelContent + "&personalgitrepository#" + personalgitrepository + "&filepath#" + filePath + "&id#" + id + "&bizappid#" + bizAppId + "&type#" + type + "&issave#" + isSave;
    }
}
