/*
 * Answers relation lookups from maps the caller passes in, reading no storage: one filters a
 * dimension's related dimensions, the other collects the members linked to one given related
 * member.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 维度关联的查找
 */
public class DimensionRelationUtils {

    /**
     * 与该维度有关联、且在给定维度中的维度
     */
    public static List<String> getRelationDimListByDimInDimNumberList(String dimNumber, Set<String> dims,
                                                                      Map<String, List<String>> dimRelationMap) {
        // Keeps the list's order and any duplicates; related list [Account, Metric] with dims
        // {Account} gives [Account], and an unknown dimNumber gives an empty list.
        return dimRelationMap.getOrDefault(dimNumber, Collections.emptyList()).stream().filter(dims::contains)
                .collect(Collectors.toList());
    }

    /**
     * 该维度中与关联维度的成员 relMemberNumber 有关联的成员
     */
    public static Set<RelationMember> getMemberSetByRelationDim(Long modelId, String dimNumber, String relDimNumber, String relMemberNumber,
                                                                Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap) {
        // Built as a value key, so contains() below relies on RelationMember's equals and
        // hashCode.
        RelationMember related = new RelationMember(relDimNumber, relMemberNumber);
        Set<RelationMember> members = new HashSet<>(16);
        // Scans every member of the dimension; with {E1→{Account:A1}, E2→{Account:A2}} and target
        // Account/A1 the result is {E1}. The returned set is new and belongs to the caller.
        relationMemberMap.getOrDefault(dimNumber, Collections.emptyMap()).forEach((member, relatedMembers) -> {
            if (relatedMembers.contains(related)) {
                members.add(member);
            }
        });
        return members;
    }
}
