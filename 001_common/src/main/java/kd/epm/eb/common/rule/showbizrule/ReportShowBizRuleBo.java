/*
 * A plain bean for one rule behind a report cell: id, number and name, the formula text, one left
 * member, a list of right members and a list of functions. The two before-fields link one object
 * to another object of the same type, so a chain of these can be walked back link by link. It
 * holds no logic beyond getters and setters.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/**
 * 报表单元格背后的规则：公式（成员写作其标识）、左边成员、右边成员与函数；追溯时链接到它从哪条规则的哪个成员而来
 */
public class ReportShowBizRuleBo {

    private Long id;

    private String number;

    private String name;

    private String formulaString;

    /**
     * The single member on the left side of the formula; null until set.
     */
    private ReportShowBizRuleMemberBo leftMember;

    /**
     * Starts as an empty list, so getRightMembers returns null only after setRightMembers is given
     * null; the getter hands out the live list, so adding to it changes this object.
     */
    private List<ReportShowBizRuleMemberBo> rightMembers = new ArrayList<>(8);

    /**
     * Also starts as an empty list and is returned live, like rightMembers.
     */
    private List<RuleFunction> function = new ArrayList<>(1);

    /**
     * Null when this object is the start of a chain; otherwise the object it was reached from,
     * which can itself point further back.
     */
    private ReportShowBizRuleBo beforeReportShowBizRuleBo;

    /**
     * Set and read separately from beforeReportShowBizRuleBo; nothing in this class ties the two
     * together or checks that they agree.
     */
    private String beforeRightMemberKey;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    public ReportShowBizRuleMemberBo getLeftMember() {
        return leftMember;
    }

    public void setLeftMember(ReportShowBizRuleMemberBo leftMember) {
        this.leftMember = leftMember;
    }

    public List<ReportShowBizRuleMemberBo> getRightMembers() {
        return rightMembers;
    }

    public void setRightMembers(List<ReportShowBizRuleMemberBo> rightMembers) {
        this.rightMembers = rightMembers;
    }

    public List<RuleFunction> getFunction() {
        return function;
    }

    public void setFunction(List<RuleFunction> function) {
        this.function = function;
    }

    public ReportShowBizRuleBo getBeforeReportShowBizRuleBo() {
        return beforeReportShowBizRuleBo;
    }

    public void setBeforeReportShowBizRuleBo(ReportShowBizRuleBo beforeReportShowBizRuleBo) {
        this.beforeReportShowBizRuleBo = beforeReportShowBizRuleBo;
    }

    public String getBeforeRightMemberKey() {
        return beforeRightMemberKey;
    }

    public void setBeforeRightMemberKey(String beforeRightMemberKey) {
        this.beforeRightMemberKey = beforeRightMemberKey;
    }
}
