/*
 * Names one dimension and the list of members it covers in one piece of a split query. Both fields
 * stay null until their setters are called.
 */
package kd.epm.eb.common.execanalyse;

import java.util.List;

/**
 * 拆分查询时一个维度的成员范围
 */
public class SplitMemberRange {

    private String dimNumber;

    private List<String> members;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }
}
