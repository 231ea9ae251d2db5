/*
 * Stand-in for the platform's kd.bos.entity.ValueTextItem: an item of an F7 selected list - its value (the
 * display text is taken and not shown).
 */
package kd.bos.entity;

public class ValueTextItem {
    private final String value;

    public ValueTextItem(String value, String text) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
