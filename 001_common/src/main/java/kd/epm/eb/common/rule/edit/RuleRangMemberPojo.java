/*
 * Describes one member of a rule's member range as a serializable bean: its id, number and name,
 * the dimension scope it sits in, its range type, its place in the tree and whether it is a
 * variable. Property members and their property values are linked as further RuleRangMemberPojo
 * objects, so one instance can head a small graph. Accessors only read or write fields, and
 * getters return the stored objects and lists themselves.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

/**
 * 规则成员范围pojo
 */
public class RuleRangMemberPojo implements Serializable {
    /**
     * Fixed serial version as in FormulaPojo; serializing an instance also writes the linked
     * member and list, so any object reachable from them must be serializable.
     */
    private static final long serialVersionUID = -1L;
    private String idString;
    private String numberString;
    private String nameString;
    // 多人浮动-维度成员 or 单人浮动-维度（#连接），用了唯一标识该成员是在哪个维度下面
    private String scopeString;
    // 浮动类型-编号
    private String rangEnumNumberString;
    // 浮动类型-名称
    private String rangEnumNameString;
    //控制新增成员是否需要添加属性变量 true or false，是否为属性值得变量成员
    private Boolean propBoolean = false;
    // 控制新增成员是否需要更新属性变量，属性成员关联的属性变量成员
    private RuleRangMemberPojo propRuleRangMemberPojo;
    // 属性变量的属性值,属性值成员关联的属性变量成员
    private List<RuleRangMemberPojo> propValueRuleRangMemberPojoList;
    // 自己是否有子成员
    private Boolean hasAggBoolean;
    // 自己是否是字集合子成员
    private Boolean leafBoolean;
    // 维度成员所在的VIEWId
    private String viewIdString;

    /**
     * Starts at false like propBoolean, while hasAggBoolean, leafBoolean and the other fields
     * start at null; setVariable(null) can still make it null, so callers that unbox it should
     * expect that.
     */
    private Boolean isVariable = false;

    /**
     * Named getVariable rather than getIsVariable, so under JavaBeans naming the property is
     * variable, backed by the field isVariable.
     */
    public Boolean getVariable() {
        return isVariable;
    }

    public void setVariable(Boolean variable) {
        isVariable = variable;
    }

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getScopeString() {
        return scopeString;
    }

    public void setScopeString(String scopeString) {
        this.scopeString = scopeString;
    }

    public String getRangEnumNumberString() {
        return rangEnumNumberString;
    }

    public void setRangEnumNumberString(String rangEnumNumberString) {
        this.rangEnumNumberString = rangEnumNumberString;
    }

    public String getRangEnumNameString() {
        return rangEnumNameString;
    }

    public void setRangEnumNameString(String rangEnumNameString) {
        this.rangEnumNameString = rangEnumNameString;
    }

    public Boolean getPropBoolean() {
        return propBoolean;
    }

    public void setPropBoolean(Boolean propBoolean) {
        this.propBoolean = propBoolean;
    }

    public RuleRangMemberPojo getPropRuleRangMemberPojo() {
        return propRuleRangMemberPojo;
    }

    /**
     * A member may be linked to itself or to a member that links back; Java serialization keeps
     * such shared references, but a recursive walk over these links must guard against revisiting.
     */
    public void setPropRuleRangMemberPojo(RuleRangMemberPojo propRuleRangMemberPojo) {
        this.propRuleRangMemberPojo = propRuleRangMemberPojo;
    }

    public List<RuleRangMemberPojo> getPropValueRuleRangMemberPojoList() {
        return propValueRuleRangMemberPojoList;
    }

    public void setPropValueRuleRangMemberPojoList(List<RuleRangMemberPojo> propValueRuleRangMemberPojoList) {
        this.propValueRuleRangMemberPojoList = propValueRuleRangMemberPojoList;
    }

    public Boolean getHasAggBoolean() {
        return hasAggBoolean;
    }

    public void setHasAggBoolean(Boolean hasAggBoolean) {
        this.hasAggBoolean = hasAggBoolean;
    }

    public Boolean getLeafBoolean() {
        return leafBoolean;
    }

    public void setLeafBoolean(Boolean leafBoolean) {
        this.leafBoolean = leafBoolean;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public void setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
    }
}
