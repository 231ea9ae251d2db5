/*
 * Stand-in for the platform's kd.bos.dataentity.SqlParameter: one parameter of a SQL statement; DB binds
 * its value by position, the name and type code are not used.
 */
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
