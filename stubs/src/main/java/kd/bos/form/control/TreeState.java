// Stand-in for the host platform's TreeState: the checked and the selected node ids of a tree control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TreeState {

    private final List<String> checkedNodeIds;
    private final List<String> selectedNodeIds;
    private final List<Map<String, Object>> selectedNodes = new ArrayList<>();

    public TreeState(List<String> checkedNodeIds, List<String> selectedNodeIds) {
        this.checkedNodeIds = new ArrayList<>(checkedNodeIds);
        this.selectedNodeIds = new ArrayList<>(selectedNodeIds);
    }

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }

    /** The selected node ids with the texts of those nodes found in the tree ("id", "text"). */
    public TreeState(List<String> checkedNodeIds, List<String> selectedNodeIds, Map<String, String> texts) {
        this(checkedNodeIds, selectedNodeIds);
        for (String id : selectedNodeIds) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("id", id);
            node.put("text", texts.get(id));
            selectedNodes.add(node);
        }
    }

    public List<Map<String, Object>> getSelectedNodes() {
        return selectedNodes;
    }

    /** The focused (last selected) node ("id", "text"), or null. */
    public Map<String, Object> getFocusNode() {
        return selectedNodes.isEmpty() ? null : selectedNodes.get(selectedNodes.size() - 1);
    }

    /** The focused (last selected) node id, or null. */
    public String getFocusNodeId() {
        return selectedNodeIds.isEmpty() ? null : selectedNodeIds.get(selectedNodeIds.size() - 1);
    }

    public List<String> getSelectedNodeId() {
        return selectedNodeIds;
    }
}
