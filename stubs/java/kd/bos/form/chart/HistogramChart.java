/*
 * Stand-in for the platform's kd.bos.form.chart.HistogramChart: a bar chart control - axes and series
 * (the display flags are taken and not used); bindData makes it show them.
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
    private boolean bound;

    /**
     * The AxisType argument is ignored in this stub, unlike the platform's chart, which gives the
     * new axis that type.
     */
    public Axis createXAxis(String name, AxisType type) {
        xAxis = new Axis(name);
        return xAxis;
    }

    public Axis createYAxis(String name, AxisType type) {
        yAxis = new Axis(name);
        return yAxis;
    }

    public BarSeries createSeries(String name) {
        BarSeries barSeries = new BarSeries(name);
        series.add(barSeries);
        return barSeries;
    }

    public void setShowLegend(boolean showLegend) {
    }

    public void setShowTooltip(boolean showTooltip) {
    }

    public void setShowTitle(boolean showTitle) {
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
