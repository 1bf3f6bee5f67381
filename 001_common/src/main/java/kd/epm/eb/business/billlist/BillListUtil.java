/*
 * Builds a two-level tree from eb_billlist. It has a root "0", one node per application with id
 * "app" plus the application id, and one leaf per bill. Rows come ordered by application number
 * then bill number, and applications appear in first-seen order. getFirstBillNode walks this tree
 * depth first to the first leaf that carries data.
 */
package kd.epm.eb.business.billlist;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据树：根节点下按应用分组的单据（eb_billlist），单据节点的 id 是单据 id，data 中 number 为单据实体编码
 */
public class BillListUtil {

    public TreeNode getUserBillTree() {
        TreeNode root = new TreeNode(null, "0", ResManager.loadKDString("单据", "BillListUtil_0", "epm-eb-common"));
        Map<Object, TreeNode> apps = new LinkedHashMap<>(16);
        // A null filter reads every bill.
        for (DynamicObject bill : QueryServiceHelper.query("eb_billlist", "id,number,name,bizapp.id app,bizapp.name appname", null, "bizapp.number,number")) {
            // computeIfAbsent creates the application node the first time its id appears, and
            // reuses it for later bills.
            TreeNode app = apps.computeIfAbsent(bill.get("app"), id -> {
                TreeNode node = new TreeNode(root.getId(), "app" + id, bill.getString("appname"));
                root.addChild(node);
                return node;
            });
            TreeNode node = new TreeNode(app.getId(), String.valueOf(bill.getLong("id")), bill.getString("name"));
            // This data map is what marks a leaf as a bill for getFirstBillNode.
            node.setData(Map.of("number", bill.getString("number")));
            app.addChild(node);
        }
        return root;
    }

    /**
     * 该节点下（含自身）的第一个单据节点，没有时为空
     */
    public static TreeNode getFirstBillNode(TreeNode node) {
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            // A leaf counts as a bill only when its data is a Map, so an application node without
            // children returns null.
            return node.getData() instanceof Map ? node : null;
        }
        for (TreeNode child : node.getChildren()) {
            TreeNode bill = getFirstBillNode(child);
            if (bill != null) {
                return bill;
            }
        }
        return null;
    }
}
