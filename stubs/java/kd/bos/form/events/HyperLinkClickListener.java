/*
 * Stand-in for the platform's kd.bos.form.events.HyperLinkClickListener: gets a grid's hyperlink clicks.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
