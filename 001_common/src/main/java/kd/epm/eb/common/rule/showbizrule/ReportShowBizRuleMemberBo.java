/*
 * A bean for one member of a rule formula: its key, display text, a trace-back flag, the cell
 * coordinates as dimension number to member number, a dataset id and two value slots.
 * getDimToMemMap reshapes the coordinates into dimension-to-member-set form. It is marked
 * JsonIgnore, so Jackson does not write it out as a property of its own.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 规则公式中的一个成员：它在公式中的标识、所指的单元格（维度 -> 成员）与单元格的值
 */
public class ReportShowBizRuleMemberBo {

    private String memberKey;

    /**
     * 公式中显示的成员，如 "A1(差旅费)"
     */
    private String showName;

    /**
     * 所指单元格有规则可继续追溯
     */
    private boolean canTraceBack;

    /**
     * Insertion-ordered, so dimensions keep the order they were put in; each dimension maps to
     * exactly one member number.
     */
    private Map<String, String> dimNumberToMemberNumber = new LinkedHashMap<>(16);

    private Long dataSetId;

    /**
     * Stored as a plain Object with no type check; this class only keeps it and originValueObject
     * and never reads either.
     */
    private Object value;

    private Object originValueObject;

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public boolean isCanTraceBack() {
        return canTraceBack;
    }

    public void setCanTraceBack(boolean canTraceBack) {
        this.canTraceBack = canTraceBack;
    }

    public Map<String, String> getDimNumberToMemberNumber() {
        return dimNumberToMemberNumber;
    }

    public void setDimNumberToMemberNumber(Map<String, String> dimNumberToMemberNumber) {
        this.dimNumberToMemberNumber = dimNumberToMemberNumber;
    }

    /**
     * 维度 -> 成员集合（单元格的每个维度一个成员）
     */
    @JsonIgnore
    public Map<String, Set<String>> getDimToMemMap() {
        // Builds a fresh map on each call, so changing the result leaves dimNumberToMemberNumber
        // as it was.
        Map<String, Set<String>> dimToMemMap = new LinkedHashMap<>(16);
        // Each set holds just the one member, e.g. {Entity: E01} becomes {Entity: [E01]}; List.of
        // throws NullPointerException on a null member number.
        dimNumberToMemberNumber.forEach((dim, member) -> dimToMemMap.put(dim, new LinkedHashSet<>(List.of(member))));
        return dimToMemMap;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getOriginValueObject() {
        return originValueObject;
    }

    public void setOriginValueObject(Object originValueObject) {
        this.originValueObject = originValueObject;
    }
}
