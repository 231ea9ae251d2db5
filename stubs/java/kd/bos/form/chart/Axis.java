/*
 * Stand-in for the platform's kd.bos.form.chart.Axis: a chart axis - name, type and categories.
 */
package kd.bos.form.chart;

public class Axis {
    private final String name;
    private final AxisType type;
    private String[] categorys = new String[0];

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public AxisType getType() {
        return type;
    }

    public String[] getCategorys() {
        return categorys;
    }

    public void setCategorys(String[] categorys) {
        this.categorys = categorys;
    }
}
