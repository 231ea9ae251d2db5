/*
 * Stand-in for the platform's tree state of a TreeView: the focused node and the checked nodes (ids, and the
 * nodes as maps {id, parentid, text}).
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeState {
    private String focusNodeId;
    private final List<String> checkedNodeIds = new ArrayList<>();
    private final List<Map<String, Object>> checkedNodes = new ArrayList<>();

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public void setFocusNodeId(String focusNodeId) {
        this.focusNodeId = focusNodeId;
    }

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }

    public List<Map<String, Object>> getCheckedNodes() {
        return checkedNodes;
    }
}
