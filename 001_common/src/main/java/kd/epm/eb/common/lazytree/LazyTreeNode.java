/*
 * Tree node whose id and name are fixed at construction, with a mutable number, long number and
 * parent link, and a list of children. addChild keeps the links consistent by setting the child's
 * parent and appending the child. getAllNodes flattens a subtree in pre-order.
 */
package kd.epm.eb.common.lazytree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 懒加载树的节点：id、编码、名称、长编码（上级编码以 "!" 连接）与上下级
 */
public class LazyTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    private final String name;

    private String number;

    /**
     * Defaults to an empty string rather than null.
     */
    private String longNumber = "";

    private LazyTreeNode parent;

    private final List<LazyTreeNode> children = new ArrayList<>(10);

    public LazyTreeNode(Long id, String name, LazyTreeNode parent) {
        this.id = id;
        this.name = name;
        // Storing the parent here does not add this node to that parent's children; addChild does
        // that.
        this.parent = parent;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public LazyTreeNode getParent() {
        return parent;
    }

    public void setParent(LazyTreeNode parent) {
        this.parent = parent;
    }

    public List<LazyTreeNode> getChildren() {
        return children;
    }

    /**
     * 加为下级（下级的上级指向本节点）
     */
    public void addChild(LazyTreeNode child) {
        child.parent = this;
        children.add(child);
    }

    /**
     * 本节点及所有下级，先上级后下级
     */
    public List<LazyTreeNode> getAllNodes() {
        List<LazyTreeNode> nodes = new ArrayList<>(16);
        nodes.add(this);
        // Pre-order recursion: each node comes before each child's whole subtree, in list order,
        // for example root, A, A1, B. Each call builds a new list.
        children.forEach(child -> nodes.addAll(child.getAllNodes()));
        return nodes;
    }
}
