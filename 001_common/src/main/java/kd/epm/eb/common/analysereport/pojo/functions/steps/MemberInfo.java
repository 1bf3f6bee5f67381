/*
 * Serializable pair of a member number and a range value, both strings; MemberFilter resolves the
 * number against a dimension in the model cache, while the range value is only stored and returned
 * here.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.io.Serializable;

/**
 * 成员信息
 */
public class MemberInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 成员编码
     */
    private String membNum;

    /**
     * 范围值
     */
    private String rangeVal;

    public MemberInfo(String membNum, String rangeVal) {
        this.membNum = membNum;
        this.rangeVal = rangeVal;
    }

    public MemberInfo() {
    }

    public String getRangeVal() {
        return rangeVal;
    }

    public void setRangeVal(String rangeVal) {
        this.rangeVal = rangeVal;
    }

    public String getMembNum() {
        return membNum;
    }

    public void setMembNum(String membNum) {
        this.membNum = membNum;
    }
}
