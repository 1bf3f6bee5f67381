/*
 * Represents a dimension and owns its base member tree, which ModelCacheHelper fills and links
 * right after construction. Lookups by number or id and the leaf filters all read that tree, and
 * the member entity name is derived from the dimension number.
 */
package kd.epm.eb.common.cache.impl;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度，持有基准视图的成员树
 */
public class Dimension extends BaseCache {

    private static final long serialVersionUID = 1L;

    /**
     * Reachable only inside this package through getTree, so members are added by the loader
     * rather than by callers.
     */
    private final MemberTree tree = new MemberTree();

    public Dimension(Long id, String number, String name) {
        super(id, number, name);
    }

    MemberTree getTree() {
        return tree;
    }

    public Member getMember(String number) {
        return tree.getMember(number);
    }

    public Member getMember(Long id) {
        return tree.getMember(id);
    }

    /**
     * 成员实体编码
     */
    public String getMemberModel() {
        return SysDimensionEnum.getMemberTreemodelByNumber(getNumber());
    }

    /**
     * 这些 id 的成员（按给定顺序，不存在的略过）
     */
    public List<Member> getMembers(List<Long> ids) {
        return ids.stream().map(tree::getMember).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 维度的空成员编码
     */
    public String getNoneNumber() {
        // For a dimension numbered Entity this yields EntityNone; nothing here checks that such a
        // member exists.
        return getNumber() + "None";
    }

    /**
     * 给定编码中的明细成员编码
     */
    public Collection<String> getLeaf(Set<String> numbers) {
        // The result follows the set's iteration order; numbers not in the tree are dropped rather
        // than failing.
        return numbers.stream().filter(number -> {
            Member member = tree.getMember(number);
            return member != null && member.isLeaf();
        }).collect(Collectors.toList());
    }

    /**
     * 维度的明细成员，按加入顺序
     */
    public List<Member> getLeafMembers() {
        return tree.getMembers().stream().filter(Member::isLeaf).collect(Collectors.toList());
    }
}
