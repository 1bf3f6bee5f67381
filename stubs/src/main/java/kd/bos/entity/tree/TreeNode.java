// Stand-in for the host platform's TreeNode: one node of a tree control (id, parent id, text, data, children), a plain JSON bean.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String parentid;
    private String text;
    private Object data;
    private boolean isOpened;
    private List<TreeNode> children;
    private boolean leaf;
    private String color;
    private boolean disabled;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public String getColor() {
        return color;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /** Removes the descendant with the id, at whatever depth. */
    public void deleteChildNode(String id) {
        if (children != null && !children.removeIf(child -> child.getId().equals(id))) {
            children.forEach(child -> child.deleteChildNode(id));
        }
    }

    public void setColor(String color) {
        this.color = color;
    }

    /** Whether the node is shown opened. */
    public boolean isExpend() {
        return isOpened;
    }

    /** This node or the descendant with the id, looked for down to the given number of levels below this one. */
    public TreeNode getTreeNode(String id, int level) {
        if (id != null && id.equals(this.id)) {
            return this;
        }
        if (level <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode node = child.getTreeNode(id, level - 1);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /** The nodes from this one down to the node with the id (both included); empty when it is not in this tree. */
    public List<TreeNode> getChildPathNodes(String id) {
        List<TreeNode> path = new ArrayList<>();
        if (id != null && id.equals(this.id)) {
            path.add(this);
        } else if (children != null) {
            for (TreeNode child : children) {
                List<TreeNode> sub = child.getChildPathNodes(id);
                if (!sub.isEmpty()) {
                    path.add(this);
                    path.addAll(sub);
                    break;
                }
            }
        }
        return path;
    }
}
