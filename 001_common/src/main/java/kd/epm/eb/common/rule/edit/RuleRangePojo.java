/*
 * Mutable bean for one range entry: a dimension's id, name and number as Strings, plus its list of
 * range members stored by reference.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

/**
 * 规则取数范围：一个维度及其范围成员
 */
public class RuleRangePojo {

    /**
     * The id is text here, unlike the Long ids in ModelPojo.
     */
    private String idString;

    private String nameString;

    private String numberString;

    private List<RuleRangMemberPojo> ruleRangMemberPojoList;

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public List<RuleRangMemberPojo> getRuleRangMemberPojoList() {
        return ruleRangMemberPojoList;
    }

    public void setRuleRangMemberPojoList(List<RuleRangMemberPojo> ruleRangMemberPojoList) {
        this.ruleRangMemberPojoList = ruleRangMemberPojoList;
    }
}
