/*
 * Stand-in for the platform's kd.bos.datamodel.pdm.model.Default: a column's default value as written in the
 * model (an SQL literal such as ' ', 0 or getdate()); equal by value.
 */
package kd.bos.datamodel.pdm.model;

import java.util.Objects;

public class Default {
    private final Object value;

    public Default(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof Default && Objects.equals(value, ((Default) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
