/*
 * Stand-in for the platform's kd.bos.datamodel.meta.element.pdm.LineDirection: the side of a table symbol a
 * reference line leaves or enters.
 */
package kd.bos.datamodel.meta.element.pdm;

public enum LineDirection {
    left, right, top, bottom
}
