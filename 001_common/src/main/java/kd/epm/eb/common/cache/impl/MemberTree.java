/*
 * Builds a member tree in two steps. add records each member with its row id and parent row id in
 * any order; link then attaches every member to its parent, and members whose parent row is not
 * present become roots. Lookups by number or member id use maps filled in add, and getMember with
 * a range expands one member into related members.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.RangeEnum;

/**
 * 成员树：维度的基准成员或某个视图的成员
 */
class MemberTree implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Member> roots = new ArrayList<>(10);

    /**
     * Insertion ordered, so getMembers follows add order; a repeated number keeps its first
     * position but now holds the later member, and the earlier one drops out of the list.
     */
    private final Map<String, Member> numberMap = new LinkedHashMap<>(16);

    /**
     * Keyed by member id, which in a view tree is the base member id rather than the row id.
     */
    private final Map<Long, Member> idMap = new HashMap<>(16);

    private final Map<Long, Member> nodes = new LinkedHashMap<>(16);

    private final Map<Long, Long> parents = new HashMap<>(16);

    /**
     * 按顺序加入成员；nodeId 是行 id，parentId 是上级行 id（根成员为 0），成员 id 可以与行 id 不同
     */
    public void add(Long nodeId, Long parentId, Member member) {
        nodes.put(nodeId, member);
        parents.put(nodeId, parentId);
        numberMap.put(member.getNumber(), member);
        idMap.put(member.getId(), member);
    }

    /**
     * 所有成员加入后，按上级行 id 建立父子关系
     */
    public void link() {
        nodes.forEach((nodeId, member) -> {
            // A parent id of 0, or any id that was never added, finds no node, so the member
            // becomes a root.
            Member parent = nodes.get(parents.get(nodeId));
            if (parent == null) {
                roots.add(member);
            } else {
                parent.addChild(member);
            }
        });
        // Once cleared, members added later and linked again become roots, since their parents'
        // rows are gone.
        nodes.clear();
        parents.clear();
    }

    public Member getMember(String number) {
        return numberMap.get(number);
    }

    public Member getMember(Long id) {
        return idMap.get(id);
    }

    /**
     * 所有成员，按加入顺序（新列表）
     */
    public List<Member> getMembers() {
        return new ArrayList<>(numberMap.values());
    }

    public List<Member> getMember(String number, int range) {
        Member member = numberMap.get(number);
        if (member == null) {
            return Collections.emptyList();
        }
        // Unknown range codes fall back to ONLY, which, like any value without its own case,
        // returns just the member itself.
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(range);
        if (rangeEnum == null) {
            rangeEnum = RangeEnum.ONLY;
        }
        List<Member> members = new ArrayList<>(16);
        // For A with children B (holding D and E) and C, starting at A: DIRECTSUB gives A, B, C;
        // ALL gives A, B, D, E, C; ALL_DETAIL gives D, E, C; ALL_NOTDETAIL gives B. Starting at D:
        // ANCESTOR gives B, A and PEERS gives D, E.
        switch (rangeEnum) {
            case DIRECTSUB:
                members.add(member);
                members.addAll(member.getChildren());
                break;
            case DIRECTSUB_EXCLUDE:
                members.addAll(member.getChildren());
                break;
            case ALL:
                members.add(member);
                addDescendants(member, members);
                break;
            case ALL_EXCLUDE:
                addDescendants(member, members);
                break;
            case ANCESTOR:
                for (Member parent = member.parent; parent != null; parent = parent.parent) {
                    members.add(parent);
                }
                break;
            case PEERS:
            case PEERS_EXCLUDE:
                // Root members use the roots list as their siblings; the entries are copied into a
                // new list, so the PEERS_EXCLUDE removal leaves the tree untouched.
                members.addAll(member.parent == null ? roots : member.parent.getChildren());
                if (rangeEnum == RangeEnum.PEERS_EXCLUDE) {
                    members.remove(member);
                }
                break;
            case ALL_DETAIL:
            case ALL_DETAIL_INCLUDE:
            case ALL_NOTDETAIL:
                // ALL_DETAIL_INCLUDE puts the start member first even when it is not a leaf.
                if (rangeEnum == RangeEnum.ALL_DETAIL_INCLUDE) {
                    members.add(member);
                }
                List<Member> descendants = new ArrayList<>(16);
                addDescendants(member, descendants);
                boolean leaf = rangeEnum != RangeEnum.ALL_NOTDETAIL;
                descendants.stream().filter(m -> m.isLeaf() == leaf).forEach(members::add);
                break;
            default:
                members.add(member);
        }
        return members;
    }

    /**
     * Pre-order and depth-first, without the start member itself.
     */
    private static void addDescendants(Member member, List<Member> members) {
        for (Member child : member.getChildren()) {
            members.add(child);
            addDescendants(child, members);
        }
    }
}
