/*
 * Stand-in for the platform's kd.bos.datamodel.meta.element.pdm.Position: the grid position (X, Y) of a table
 * symbol in a diagram.
 */
package kd.bos.datamodel.meta.element.pdm;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class Position {
    private int x;
    private int y;

    @SimplePropertyAttribute(name = "X")
    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    @SimplePropertyAttribute(name = "Y")
    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
