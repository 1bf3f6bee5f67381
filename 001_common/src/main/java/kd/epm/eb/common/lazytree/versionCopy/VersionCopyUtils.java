/*
 * Builds the version copy organization tree from the model cache. getRootMember finds the entity
 * dimension's top member in the business model's view, and getMemberTree fetches a member with its
 * descendants. buildTree converts that member into VersionCopyTreeNode objects, attaching each
 * organization's execution records by member id. Both lookups get the model's cache through
 * ModelCacheContext.getOrCreate.
 */
package kd.epm.eb.common.lazytree.versionCopy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 版本复制的组织树：业务模型所用视图中的组织成员
 */
public class VersionCopyUtils {

    private static final String ENTITY = SysDimensionEnum.Entity.getNumber();

    /**
     * 组织维度的根成员（不是其他成员下级的第一个成员），没有成员时为空
     */
    public static Member getRootMember(Long modelId, long bizModelId) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        List<Member> members = cache.getMembers(cache.getViewByBusModelAndDimNumber(bizModelId, ENTITY), ENTITY);
        // A member is a root when no member lists it as a child. Example: for members A, B and C
        // where A's children are B and C, A is returned.
        Set<Member> children = new HashSet<>(16);
        members.forEach(member -> children.addAll(member.getChildren()));
        return members.stream().filter(member -> !children.contains(member)).findFirst().orElse(null);
    }

    /**
     * 与该成员同编码、带全部下级的成员
     */
    public static Member getMemberTree(Member member, Long modelId, long bizModelId) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        return cache.getMember(ENTITY, cache.getViewByBusModelAndDimNumber(bizModelId, ENTITY), member.getNumber());
    }

    /**
     * 成员树转为节点树，各组织带上它的执行记录（按组织 id）
     */
    public static VersionCopyTreeNode buildTree(Member memberTree, Long modelId, long bizModelId, DynamicObject scheme,
            Map<Long, List<DynamicObject>> records) {
        // A null records map is replaced by an empty one, so every node simply gets no records.
        return build(memberTree, null, records == null ? new HashMap<>() : records);
    }

    private static VersionCopyTreeNode build(Member member, VersionCopyTreeNode parent, Map<Long, List<DynamicObject>> records) {
        VersionCopyTreeNode node = new VersionCopyTreeNode(member.getId(), member.getName(), parent);
        node.setNumber(member.getNumber());
        node.setLongNumber(member.getLongNumber());
        // Four fields are copied from each record, in the list's order; VersionCopyLazyTreeHandler
        // writes these keys as row columns of the same names.
        for (DynamicObject record : records.getOrDefault(member.getId(), List.of())) {
            Map<String, Object> values = new HashMap<>(8);
            for (String key : new String[] {"executor", "executetime", "status", "msg"}) {
                values.put(key, record.get(key));
            }
            node.getRecords().add(values);
        }
        // Recursion follows the member tree depth-first; addChild sets the child's parent again,
        // to the same node the constructor was given.
        member.getChildren().forEach(child -> node.addChild(build(child, node, records)));
        return node;
    }
}
