/*
 * Static helpers for mobile report settings. buildAllTree turns a set of member ids into a
 * serialized TreeNode tree, resolveVar rewrites variable codes in a MobReportDisplayConfig in
 * place, and toMap pairs dimension numbers with member codes.
 */
package kd.epm.eb.formplugin.report.mob;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.var.ReportVarUtil;

/**
 * 移动报表的辅助方法
 */
public class MobReportHelper {

    /**
     * 可选成员的树（JSON）：根节点为维度，成员挂在其直接上级下（上级不可选时挂在根下）
     */
    public static String buildAllTree(IModelCacheHelper modelCache, Set<Long> ids, String dimNumber) {
        TreeNode root = new TreeNode(null, dimNumber, dimNumber);
        Map<Long, TreeNode> nodes = new LinkedHashMap<>(ids.size());
        Map<Long, Long> parents = new HashMap<>(ids.size());
        for (Long id : ids) {
            Member member = modelCache.getMember(dimNumber, id);
            if (member != null) {
                nodes.put(id, new TreeNode(dimNumber, String.valueOf(id), member.getName()));
                // Only direct children are recorded, so a member attaches to another selected
                // member only when that member is its direct parent.
                member.getChildren().forEach(child -> parents.put(child.getId(), id));
            }
        }
        nodes.forEach((id, node) -> {
            // A missing parent id gives a null key, and getOrDefault then picks the root. Example:
            // for ids {1, 2, 3}, where 2 is a child of 1 and the parent of 3 is not selected, 1
            // and 3 go under the root and 2 goes under 1.
            TreeNode parent = nodes.getOrDefault(parents.get(id), root);
            node.setParentid(parent.getId());
            parent.addChild(node);
        });
        return SerializationUtils.toJsonString(root);
    }

    /**
     * 把显示设置中的变量换成变量值的成员编码（在原对象上）
     */
    public static void resolveVar(Long modelId, MobReportDisplayConfig config, Map<String, Map<String, String>> varValues) {
        List<String> dims = config.getDimensions();
        for (List<String[]> row : config.getMembers()) {
            for (String[] cell : row) {
                for (int i = 0; cell != null && i < cell.length; i++) {
                    if (cell[i] != null) {
                        // Each cell entry is resolved against the dimension at the same position;
                        // null entries stay null.
                        cell[i] = ReportVarUtil.getRealDimByVar(modelId, cell[i], dims.get(i), varValues);
                    }
                }
            }
        }
    }

    /**
     * 维度 -> 成员编码，成员为 null 的维度不放入
     */
    public static Map<String, String> toMap(String[] dimNumbers, String[] numbers) {
        Map<String, String> map = new HashMap<>(dimNumbers.length);
        for (int i = 0; i < dimNumbers.length; i++) {
            // numbers must be at least as long as dimNumbers.
            if (numbers[i] != null) {
                map.put(dimNumbers[i], numbers[i]);
            }
        }
        return map;
    }
}
