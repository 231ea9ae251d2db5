/*
 * Stand-in for the platform's kd.bos.dataentity.SqlParameter: one parameter of a SQL statement; DB binds
 * them by position, the name is only a label.
 */
package kd.bos.dataentity;

public class SqlParameter {
    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /** java.sql.Types code. */
    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
