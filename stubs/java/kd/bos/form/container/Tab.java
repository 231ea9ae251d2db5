/*
 * Stand-in for the platform's kd.bos.form.container.Tab: a tab control - its current page; selecting a page
 * (by the user, or activeTab) fires TabSelectEvent to its listeners; its toolbar items fire item clicks.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** Shows a page, as if the user selected it. */
    public void activeTab(String tabKey) {
        select(tabKey);
    }

    /** The user selected a page. */
    public void select(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
            listener.tabSelected(event);
        }
    }

    @Override
    public void render(StringBuilder out) {
        if (currentTab != null) {
            out.append("tab ").append(key).append(": ").append(currentTab).append('\n');
        }
    }
}
