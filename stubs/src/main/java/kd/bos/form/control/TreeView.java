// Stand-in for the host platform's TreeView: a tree control; the nodes a plug-in adds, removes, focuses, expands and
// checks are recorded on the view. The user clicks (selects) and ticks (checks) nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<String> checkedNodeIds = new ArrayList<>();
    private final List<String> selectedNodeIds = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        record("node", node.getId() + " " + node.getText());
    }

    public void deleteAllNodes() {
        nodes.clear();
        record("nodes", "cleared");
    }

    /** Focuses the node, which makes it the selected node. */
    public void focusNode(TreeNode node) {
        selectedNodeIds.clear();
        selectedNodeIds.add(node.getId());
        record("focus", node.getId());
    }

    /** The tree's state: the checked and the selected node ids. */
    public static class TreeState {

        private final List<String> checkedNodeIds;
        private final List<String> selectedNodeIds;
        private final List<Map<String, Object>> selectedNodes = new ArrayList<>();

        /** The selected node ids with the texts of those nodes found in the tree ("id", "text"). */
        public TreeState(List<String> checkedNodeIds, List<String> selectedNodeIds, Map<String, String> texts) {
            this.checkedNodeIds = new ArrayList<>(checkedNodeIds);
            this.selectedNodeIds = new ArrayList<>(selectedNodeIds);
            for (String id : selectedNodeIds) {
                Map<String, Object> node = new LinkedHashMap<>();
                node.put("id", id);
                node.put("text", texts.get(id));
                selectedNodes.add(node);
            }
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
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

    public TreeState getTreeState() {
        Map<String, String> texts = new HashMap<>();
        for (String id : selectedNodeIds) {
            List<TreeNode> path = path(id);
            if (!path.isEmpty()) {
                texts.put(id, path.get(path.size() - 1).getText());
            }
        }
        return new TreeState(checkedNodeIds, selectedNodeIds, texts);
    }

    public void checkNodes(List<TreeNode> nodes) {
        nodes.stream().map(TreeNode::getId).filter(id -> !checkedNodeIds.contains(id)).forEach(checkedNodeIds::add);
        record("checked", new ArrayList<>(checkedNodeIds));
    }

    public void uncheckNode(String nodeId) {
        if (checkedNodeIds.remove(nodeId)) {
            record("checked", new ArrayList<>(checkedNodeIds));
        }
    }

    /** The user ticks exactly these nodes. */
    public void fireCheck(List<String> nodeIds) {
        checkedNodeIds.clear();
        checkedNodeIds.addAll(nodeIds);
        record("checked", new ArrayList<>(checkedNodeIds));
    }

    /** The user clicks a node: it becomes the selected node, then the click listeners hear of it with its parent. */
    public void fireNodeClick(String nodeId) {
        List<TreeNode> path = path(nodeId);
        treeNodeClick(path.size() > 1 ? path.get(path.size() - 2).getId() : null, nodeId);
    }

    /** The nodes from a root down to the node of that id; empty if no added tree holds it. */
    private List<TreeNode> path(String nodeId) {
        return nodes.stream().map(n -> n.getChildPathNodes(nodeId)).filter(p -> !p.isEmpty()).findFirst().orElse(List.of());
    }

    public void expand(String nodeId) {
        record("expanded", nodeId);
    }

    /** A plug-in clicks the node: as the user's click. */
    public void treeNodeClick(String parentId, String nodeId) {
        selectedNodeIds.clear();
        selectedNodeIds.add(nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    public void updateNode(TreeNode node) {
        record("node", node.getId() + " " + node.getText());
    }

    public void updateNodes(List<TreeNode> nodes) {
        nodes.forEach(this::updateNode);
    }

    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        checkNodes(nodes);
    }

    /** The user expands the node: the query listeners are asked for its children. */
    public void fireExpand(String nodeId) {
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(new TreeNodeEvent(this, null, nodeId));
        }
    }
}
