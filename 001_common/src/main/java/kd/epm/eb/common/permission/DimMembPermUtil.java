/*
 * Static helpers for dimension member permissions. One drops members outside a business model's
 * data sets. One builds a tree of the members the user can read, keeping every ancestor of a
 * readable member. One decides whether permission checks can be skipped for a dimension.
 */
package kd.epm.eb.common.permission;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;

/**
 * 维度成员权限工具
 */
public class DimMembPermUtil {

    /**
     * 去掉不属于业务模型数据集的科目成员（在原列表上去掉），返回该列表
     */
    public static List<Member> delAccountMembByBusModel(List<Member> members, String dimNumber, Long bizModelId) {
        List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(bizModelId);
        // A member is kept only if its data set id appears in the business model's list.
        // List.contains scans linearly, so the cost grows with members times data sets.
        members.removeIf(member -> !datasetIds.contains(member.getDatasetId()));
        return members;
    }

    /**
     * 维度的成员树，只含当前用户有读权限的成员及其上级；根节点不是成员，它的下级是维度的根成员
     */
    public static DimMembPermTreeNode getMembTreeNodeWithDataPerm(Long modelId, Long bizModelId, Long userId,
                                                                  String dimNumber) {
        Set<Long> readIds = DimMembPermHelper.getReadPermMembIds(dimNumber, modelId, bizModelId, true);
        List<Member> members = ModelCacheContext.getOrCreate(modelId).getMembers(dimNumber);
        // A member counts as a root when no member lists it as a child. Collecting all children
        // into a set makes each root test a single lookup.
        Set<Member> children = members.stream().flatMap(member -> member.getChildren().stream())
                .collect(Collectors.toSet());
        DimMembPermTreeNode root = new DimMembPermTreeNode(0L, dimNumber);
        for (Member member : members) {
            // Non-root members are reached only by recursing from their root, so each subtree is
            // built once.
            DimMembPermTreeNode node = children.contains(member) ? null : toPermNode(member, readIds);
            if (node != null) {
                root.getChildren().add(node);
            }
        }
        return root;
    }

    private static DimMembPermTreeNode toPermNode(Member member, Set<Long> readIds) {
        DimMembPermTreeNode node = new DimMembPermTreeNode(member.getId(), member.getNumber());
        for (Member child : member.getChildren()) {
            DimMembPermTreeNode childNode = toPermNode(child, readIds);
            if (childNode != null) {
                node.getChildren().add(childNode);
            }
        }
        // A null readIds means no restriction, so every member is kept. Otherwise a member
        // survives if it is readable itself or has a surviving child. Example: unreadable parent P
        // with readable child C gives P→C, while a P with no readable descendants is dropped.
        boolean hasPerm = readIds == null || readIds.contains(member.getId()) || !node.getChildren().isEmpty();
        return hasPerm ? node : null;
    }

    /**
     * 是否不用检查维度的成员权限：体系管理员，或维度没有成员授权行
     */
    public static Boolean isPassCheckPerm(String dimNumber, Long modelId) {
        // Model managers skip the check outright, before any dimension lookup.
        if (ModelServiceHelper.isModelManager(modelId)) {
            return true;
        }
        DynamicObject dimension = DimensionServiceHelper.queryDimensionByNumber(modelId, "id", dimNumber);
        // An unknown dimension number also skips the check. Otherwise the check is skipped only
        // when eb_dimmembperm has no row for this model and dimension.
        return dimension == null || !QueryServiceHelper.exists("eb_dimmembperm",
                new QFilter("model", "=", modelId).and("dimension", "=", dimension.getLong("id")).toArray());
    }
}
