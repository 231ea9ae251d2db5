/*
 * Stand-in for the platform's kd.bos.orm.query.QFilter: a condition "property compare value" (=, !=, <>,
 * >, <, >=, <=, in, not in, like, not like), combined with others by or; the ORM turns it into a WHERE
 * clause with positional parameters.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    /** This condition as SQL: columnOf maps a property to its column; the values go to params in order. */
    public String toSql(Function<String, String> columnOf, List<Object> params) {
        String sql = conditionSql(columnOf.apply(property), params);
        for (Object[] nest : nests) {
            sql = "(" + sql + " " + nest[0] + " " + ((QFilter) nest[1]).toSql(columnOf, params) + ")";
        }
        return sql;
    }

    private String conditionSql(String column, List<Object> params) {
        String op = cp.trim().toLowerCase();
        switch (op) {
            case "in":
            case "not in":
                List<Object> values = listOf(value);
                if (values.isEmpty()) {
                    return "in".equals(op) ? "1 = 0" : "1 = 1";
                }
                StringBuilder marks = new StringBuilder();
                for (Object v : values) {
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                    params.add(v);
                }
                return column + ("in".equals(op) ? " IN (" : " NOT IN (") + marks + ")";
            case "like":
            case "not like":
                params.add(value);
                return column + ("like".equals(op) ? " LIKE ?" : " NOT LIKE ?");
            case "=":
            case "!=":
            case "<>":
            case ">":
            case "<":
            case ">=":
            case "<=":
                if (value == null) {
                    return column + ("=".equals(op) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(value);
                return column + " " + ("!=".equals(op) ? "<>" : op) + " ?";
            default:
                throw new IllegalArgumentException("unsupported compare '" + cp + "' in filter on " + property);
        }
    }

    private static List<Object> listOf(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value != null) {
            values.add(value);
        }
        return values;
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
