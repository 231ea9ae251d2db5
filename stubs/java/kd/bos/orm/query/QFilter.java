/*
 * Stand-in for the platform's kd.bos.orm.query.QFilter: a condition "property compare value" (=, !=, like,
 * or in a collection), combined with others by or; the ORM and the lists turn it into a WHERE clause with
 * positional parameters.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    /** This condition as SQL: columnOf maps a property to its column; the values go to params in order. */
    public String toSql(Function<String, String> columnOf, List<Object> params) {
        String sql = conditionSql(columnOf.apply(property), params);
        for (QFilter or : ors) {
            sql = "(" + sql + " OR " + or.toSql(columnOf, params) + ")";
        }
        return sql;
    }

    private String conditionSql(String column, List<Object> params) {
        switch (cp) {
            case "in":
                StringBuilder marks = new StringBuilder();
                for (Object v : (Collection<?>) value) {
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                    params.add(v);
                }
                return marks.length() == 0 ? "1 = 0" : column + " IN (" + marks + ")";
            case "like":
            case "=":
                params.add(value);
                return column + " " + cp.toUpperCase() + " ?";
            case "!=":
                params.add(value);
                return column + " <> ?";
            default:
                throw new IllegalArgumentException("unsupported compare '" + cp + "' in filter on " + property);
        }
    }

    /** The condition with its values in place, e.g. number LIKE '%a%'. */
    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        String[] parts = (toSql(Function.identity(), params) + " ").split("\\?");
        StringBuilder text = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            Object v = params.get(i - 1);
            text.append(v instanceof Number || v instanceof Boolean ? String.valueOf(v) : "'" + v + "'").append(parts[i]);
        }
        return text.toString().trim();
    }
}
