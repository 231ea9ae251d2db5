/*
 * Stand-in for the platform's kd.bos.form.chart.BarSeries: a named bar series and its values.
 */
package kd.bos.form.chart;

public class BarSeries {
    private final String name;
    private Number[] data = new Number[0];

    public BarSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Number[] getData() {
        return data;
    }

    public void setData(Number[] data) {
        this.data = data;
    }
}
