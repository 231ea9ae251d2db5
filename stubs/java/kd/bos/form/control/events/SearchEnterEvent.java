/*
 * Stand-in for the platform's kd.bos.form.control.events.SearchEnterEvent: the user pressed Enter in a search box; the source is the Search control.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
