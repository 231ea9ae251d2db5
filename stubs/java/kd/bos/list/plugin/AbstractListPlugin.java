/*
 * Stand-in for the platform's kd.bos.list.plugin.AbstractListPlugin: the plugin of a list form; besides the
 * form events it gets setFilter before the list reads its rows.
 */
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) {
    }
}
