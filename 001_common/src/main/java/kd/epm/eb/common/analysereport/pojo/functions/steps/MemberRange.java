/*
 * Serializable member selection within one dimension: the dimension number, the view id and the
 * chosen member entries.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 成员范围：一个维度下选择的成员
 */
public class MemberRange implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 维度编码
     */
    private String dimNum;

    /**
     * 视图id
     */
    private Long viewId;

    /**
     * Starts as an empty list, so callers can add entries at once. The setter stores the given
     * list itself, null included.
     */
    private List<MemberInfo> memberInfoList = new ArrayList<>(16);

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public List<MemberInfo> getMemberInfoList() {
        return memberInfoList;
    }

    public void setMemberInfoList(List<MemberInfo> memberInfoList) {
        this.memberInfoList = memberInfoList;
    }
}
