/*
 * Groups the member conditions that apply to a single dimension. memberList starts as an empty
 * list with capacity 8, so the getter returns non-null unless null is set. setMemberList replaces
 * the list without copying it.
 */
package kd.epm.eb.common.f7;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个维度的成员范围条件
 */
public class FormulaCondition {

    private String dimensionNumber;

    private List<MemberCondition> memberList = new ArrayList<>(8);

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public List<MemberCondition> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<MemberCondition> memberList) {
        this.memberList = memberList;
    }
}
