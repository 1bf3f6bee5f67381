// Stand-in for the host platform's TreeView: a tree control; the nodes a plug-in adds, removes, focuses, expands and
// checks are recorded on the view. The user clicks (selects) and ticks (checks) nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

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

    public TreeState getTreeState() {
        return new TreeState(checkedNodeIds, selectedNodeIds);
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
        selectedNodeIds.clear();
        selectedNodeIds.add(nodeId);
        List<TreeNode> path = nodes.stream().map(n -> n.getChildPathNodes(nodeId)).filter(p -> !p.isEmpty()).findFirst().orElse(List.of());
        String parentId = path.size() > 1 ? path.get(path.size() - 2).getId() : null;
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    public void expand(String nodeId) {
        record("expanded", nodeId);
    }
}
