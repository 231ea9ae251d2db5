/*
 * Stand-in for the platform's kd.bos.form.control.TreeView: a tree - the root nodes added to it, its state
 * (focus, checked nodes); a node click fires TreeNodeEvent to its listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        roots.removeIf(root -> root.getId() != null && root.getId().equals(node.getId()));
        roots.add(node);
    }

    /** Replaces the node with the same id (a root or a node below one). */
    public void updateNode(TreeNode node) {
        for (int i = 0; i < roots.size(); i++) {
            if (roots.get(i).getId() != null && roots.get(i).getId().equals(node.getId())) {
                roots.set(i, node);
                return;
            }
            TreeNode old = roots.get(i).getTreeNode(node.getId());
            if (old != null) {
                old.setText(node.getText());
                old.setChildren(node.getChildren());
                return;
            }
        }
        roots.add(node);
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNodeId(node == null ? null : node.getId());
    }

    public void setRestrictCheckEffectiveArea(boolean restrict) {
    }

    public TreeState getTreeState() {
        return treeState;
    }

    private TreeNode findNode(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode node = root.getTreeNode(nodeId);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /** The user clicked a node: it gets the focus and the listeners get the event. */
    public void clickNode(String nodeId) {
        TreeNode node = findNode(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("tree " + key + " has no node " + nodeId);
        }
        treeState.setFocusNodeId(nodeId);
        TreeNodeEvent event = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(nodeClickListeners)) {
            listener.treeNodeClick(event);
        }
    }

    /** The user checked exactly these nodes. */
    public void checkNodes(List<String> nodeIds) {
        treeState.getCheckedNodeIds().clear();
        treeState.getCheckedNodes().clear();
        for (String nodeId : nodeIds) {
            TreeNode node = findNode(nodeId);
            if (node == null) {
                throw new IllegalArgumentException("tree " + key + " has no node " + nodeId);
            }
            treeState.getCheckedNodeIds().add(nodeId);
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", node.getId());
            map.put("parentid", node.getParentid());
            map.put("text", node.getText());
            treeState.getCheckedNodes().add(map);
        }
    }

    @Override
    public void render(StringBuilder out) {
        if (roots.isEmpty()) {
            return;
        }
        out.append("tree ").append(key).append(":\n");
        for (TreeNode root : roots) {
            renderNode(out, root, 1);
        }
    }

    private void renderNode(StringBuilder out, TreeNode node, int depth) {
        out.append("  ".repeat(depth)).append(node.getId()).append("  ").append(node.getText());
        if (node.getId() != null && node.getId().equals(treeState.getFocusNodeId())) {
            out.append("  <focus>");
        }
        if (treeState.getCheckedNodeIds().contains(node.getId())) {
            out.append("  [x]");
        }
        if (node.getColor() != null) {
            out.append("  ").append(node.getColor());
        }
        out.append('\n');
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                renderNode(out, child, depth + 1);
            }
        }
    }
}
