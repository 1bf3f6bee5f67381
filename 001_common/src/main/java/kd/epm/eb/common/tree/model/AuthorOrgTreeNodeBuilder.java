/*
 * Builds an organization tree limited to what the current user holds permission for.
 * getAuthorOrgDynaexcute loads every organization row sorted by number. The branch method asks the
 * permission service which organizations the user may use for each permission item, then makes a
 * node for each permitted row. Finally it hangs each node under its nearest permitted ancestor.
 * Ancestors are looked up only among the rows passed in, so a missing ancestor ends the upward
 * walk and shortens the long number.
 */
package kd.epm.eb.common.tree.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 用户有权限的组织树
 */
public class AuthorOrgTreeNodeBuilder {

    /**
     * 组织（bos_org：id、编码、名称、上级）
     */
    public static DynamicObjectCollection getAuthorOrgDynaexcute() {
        return QueryServiceHelper.query("bos_org", "id,number,name,parent", null, "number");
    }

    /**
     * 把当前用户在表单上持有任一权限项的组织挂到根节点下：上级是最近的有权限的上级组织，没有时为根节点；
     * 长编码是从顶级组织起的编码以 "!" 连接。没有任何有权限的组织时为空。
     */
    public static AuthorOrgTreeNode getAuthorOrgTreeNodeexcutebrance(AuthorOrgTreeNode root, IFormView view, String formId,
            List<String> permItems, DynamicObjectCollection orgs) {
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        Set<Long> permOrgIds = new HashSet<>(16);
        boolean all = false;
        for (String permItem : permItems) {
            HasPermDimObjResult result = service.getHasPermDimObjs(UserUtils.getUserId(), view.getFormShowParameter().getAppId(),
                    formId, permItem);
            // One item that grants every organization is enough for every row to be taken.
            all |= result.hasAllDimObjPerm();
            permOrgIds.addAll(result.getHasPermDimObjs());
        }
        Map<Long, DynamicObject> orgMap = new HashMap<>(16);
        orgs.forEach(org -> orgMap.put(org.getLong("id"), org));
        Map<Long, AuthorOrgTreeNode> nodes = new HashMap<>(16);
        for (DynamicObject org : orgs) {
            // Nodes are made first without parents, so the second pass can find any permitted
            // ancestor whatever the row order.
            if (all || permOrgIds.contains(org.getLong("id"))) {
                AuthorOrgTreeNode node = new AuthorOrgTreeNode(org.getLong("id"), org.getString("name"), null);
                node.setNumber(org.getString("number"));
                node.setLongNumber(longNumber(org, orgMap));
                nodes.put(node.getId(), node);
            }
        }
        if (nodes.isEmpty()) {
            return null;
        }
        for (DynamicObject org : orgs) {
            AuthorOrgTreeNode node = nodes.get(org.getLong("id"));
            if (node != null) {
                AuthorOrgTreeNode parent = root;
                // Walks up through parent ids in orgMap and skips ancestors that are not
                // permitted; e.g. with A > B > C and only A and C permitted, C goes under A. A
                // parent id that is not found ends the walk, leaving root as the parent.
                for (DynamicObject p = orgMap.get(org.getLong("parent")); p != null; p = orgMap.get(p.getLong("parent"))) {
                    if (nodes.containsKey(p.getLong("id"))) {
                        parent = nodes.get(p.getLong("id"));
                        break;
                    }
                }
                // Children are added in row order, which is number order when the rows come from
                // getAuthorOrgDynaexcute.
                parent.addChild(node);
            }
        }
        return root;
    }

    private static String longNumber(DynamicObject org, Map<Long, DynamicObject> orgMap) {
        DynamicObject parent = orgMap.get(org.getLong("parent"));
        // Recurses up to the first organization whose parent is not in orgMap; e.g. numbers 01,
        // 0101 and 010101 give 01!0101!010101.
        return parent == null ? org.getString("number") : longNumber(parent, orgMap) + "!" + org.getString("number");
    }
}
