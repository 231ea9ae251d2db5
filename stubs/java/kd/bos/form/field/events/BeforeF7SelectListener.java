/*
 * Stand-in for the platform's kd.bos.form.field.events.BeforeF7SelectListener: gets a basedata field's
 * BeforeF7SelectEvent.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
