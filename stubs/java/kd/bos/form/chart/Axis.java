/*
 * Stand-in for the platform's kd.bos.form.chart.Axis: a chart axis - name and categories.
 */
package kd.bos.form.chart;

public class Axis {
    private final String name;
    private String[] categorys = new String[0];

    public Axis(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String[] getCategorys() {
        return categorys;
    }

    public void setCategorys(String[] categorys) {
        this.categorys = categorys;
    }
}
