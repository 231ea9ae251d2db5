/*
 * Stand-in for the platform's kd.bos.form.control.events.TreeNodeClickListener: gets a tree's node clicks.
 */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent e);
}
