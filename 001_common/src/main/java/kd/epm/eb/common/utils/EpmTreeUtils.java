/*
 * Recursive tree helper that opens nodes.
 */
package kd.epm.eb.common.utils;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 树节点工具
 */
public class EpmTreeUtils {

    /**
     * 展开节点及其所有下级
     */
    public static void spreadAllNode(TreeNode node) {
        List<TreeNode> children = node.getChildren();
        // Leaf nodes are left as they are; only nodes with children get opened, down every branch.
        if (children == null || children.isEmpty()) {
            return;
        }
        node.setIsOpened(true);
        for (TreeNode child : children) {
            spreadAllNode(child);
        }
    }
}
