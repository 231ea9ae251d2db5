/*
 * Stand-in for the platform's kd.bos.form.control.events.SearchEnterListener: gets a search box's Enter.
 */
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent e);
}
