/*
 * Stand-in for the platform's kd.bos.form.chart.HistogramChart: a bar chart control - axes, series and
 * display flags; bindData makes it show them.
 */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;

public class HistogramChart extends Control {
    private Axis xAxis;
    private Axis yAxis;
    private final List<BarSeries> series = new ArrayList<>();
    private boolean showLegend;
    private boolean showTooltip;
    private boolean showTitle;
    private boolean bound;

    public Axis createXAxis(String name, AxisType type) {
        xAxis = new Axis(name, type);
        return xAxis;
    }

    public Axis createYAxis(String name, AxisType type) {
        yAxis = new Axis(name, type);
        return yAxis;
    }

    public BarSeries createSeries(String name) {
        BarSeries barSeries = new BarSeries(name);
        series.add(barSeries);
        return barSeries;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void bindData(Object data) {
        bound = true;
    }

    @Override
    public void render(StringBuilder out) {
        if (!bound) {
            return;
        }
        out.append("chart ").append(key).append(":");
        if (xAxis != null) {
            out.append(" x ").append(xAxis.getName()).append(' ').append(Arrays.toString(xAxis.getCategorys()));
        }
        if (yAxis != null) {
            out.append(" y ").append(yAxis.getName());
        }
        out.append('\n');
        for (BarSeries barSeries : series) {
            out.append("  ").append(barSeries.getName()).append(' ').append(Arrays.toString(barSeries.getData())).append('\n');
        }
    }
}
