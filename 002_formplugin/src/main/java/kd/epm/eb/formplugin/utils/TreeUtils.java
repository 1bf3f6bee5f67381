/*
 * Returns nodes to the left tree. Each returned node is made selectable again and unchecked, and
 * then the control is reloaded from the edited tree.
 */
package kd.epm.eb.formplugin.utils;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * 树控件工具
 */
public class TreeUtils {

    /**
     * 节点退回左树：恢复为可选（取消置灰、禁用）并取消勾选，左树按修改后的整棵树重新加载
     */
    public static void changeLeafTreeCheckNodes(TreeView leftTree, TreeNode leftRoot, List<String> nodeIdList) {
        for (String nodeId : nodeIdList) {
            // A depth of Integer.MAX_VALUE searches the whole tree.
            TreeNode node = leftRoot.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (node != null) {
                node.setColor(null);
                node.setDisabled(false);
            }
            // The node is unchecked even when it is not found in leftRoot.
            leftTree.uncheckNode(nodeId);
        }
        // The color and disabled edits above change only the TreeNode objects; clearing the
        // control and reloading it from leftRoot makes it show them.
        leftTree.deleteAllNodes();
        leftTree.addNode(leftRoot);
        leftTree.expand(leftRoot.getId());
    }
}
