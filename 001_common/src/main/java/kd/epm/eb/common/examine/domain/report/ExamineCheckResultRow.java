/*
 * One row of an examine check result, identified by memberKey and carrying a Pass or NoPass
 * outcome. Rows can nest through childRows, so results form a tree of rows. The intersection flag
 * and diffMembers are set independently of the outcome.
 */
package kd.epm.eb.common.examine.domain.report;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;

/**
 * 勾稽校验结果行
 */
public class ExamineCheckResultRow {

    private String memberKey;

    /**
     * Takes only the two values Pass and NoPass, unlike the four-level ExamineCheckResultEnum used
     * for a whole relation.
     */
    private ExamineRowCheckResultEnum checkResult;

    /**
     * 本行与其他行不同的成员 <维度编码, 成员编码>
     */
    private Map<String, String> diffMembers;

    /**
     * 是否为交叉点行
     */
    private boolean intersection;

    /**
     * Null unless setChildRows is called, so code walking the tree has to check for null before
     * iterating.
     */
    private List<ExamineCheckResultRow> childRows;

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public ExamineRowCheckResultEnum getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(ExamineRowCheckResultEnum checkResult) {
        this.checkResult = checkResult;
    }

    public Map<String, String> getDiffMembers() {
        return diffMembers;
    }

    public void setDiffMembers(Map<String, String> diffMembers) {
        this.diffMembers = diffMembers;
    }

    public boolean isIntersection() {
        return intersection;
    }

    public void setIntersection(boolean intersection) {
        this.intersection = intersection;
    }

    public List<ExamineCheckResultRow> getChildRows() {
        return childRows;
    }

    public void setChildRows(List<ExamineCheckResultRow> childRows) {
        this.childRows = childRows;
    }
}
