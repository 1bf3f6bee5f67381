/*
 * Holds one examine rule's failing member combinations. dimNums fixes the dimension order, and
 * each array in memberKeys lists member numbers in that same order. The dimensions and the examine
 * number are fixed by the constructor, while memberKeys stays null until setMemberKeys is called.
 */
package kd.epm.eb.common.examine.bo;

import java.util.List;

/**
 * 勾稽校验不通过的成员组合，成员按维度顺序排列
 */
public class ExamineCheckMemGroup {

    private final String[] dimNums;

    private final String examineNumber;

    private List<String[]> memberKeys;

    public ExamineCheckMemGroup(String[] dimNums, String examineNumber) {
        this.dimNums = dimNums;
        this.examineNumber = examineNumber;
    }

    public String[] getDimNums() {
        return dimNums;
    }

    public String getExamineNumber() {
        return examineNumber;
    }

    public List<String[]> getMemberKeys() {
        return memberKeys;
    }

    public void setMemberKeys(List<String[]> memberKeys) {
        this.memberKeys = memberKeys;
    }
}
