/*
 * Describes one selected member or property value by number, name, range code, long number and id,
 * with flags for property and variable use. The id is kept as text, and a Long overload converts
 * to it. @JsonSetter binds Jackson's "id" property to the String setter so the two overloads do
 * not conflict. toString builds a display label from the name or number and the range.
 */
package kd.epm.eb.common.f7;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonSetter;

import kd.epm.eb.common.enums.RangeEnum;

/**
 * 成员范围条件：成员编码加范围，或属性值（长编码 属性编码!属性值编码）
 */
public class MemberCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private String range;

    private boolean prop;

    private String longnumber;

    private String id;

    private String name;

    /** 是否为维度变量 */
    private boolean variable;

    /** 排除的成员 */
    private String excludeMember;

    private Long viewIdLong;

    private String parentNum;

    /**
     * Leaves every field at its default: prop and variable are false and all references are null.
     */
    public MemberCondition() {
    }

    /**
     * Sets only number, name, range and longnumber; id, the flags, excludeMember, viewIdLong and
     * parentNum keep their defaults.
     */
    public MemberCondition(String number, String name, String range, String longnumber) {
        this.number = number;
        this.name = name;
        this.range = range;
        this.longnumber = longnumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * 范围，RangeEnum 的整数值
     */
    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public boolean isProp() {
        return prop;
    }

    public void setProp(boolean prop) {
        this.prop = prop;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public String getId() {
        return id;
    }

    @JsonSetter("id")
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A null id stays null; otherwise the Long's decimal text is stored, so 1001L becomes "1001".
     */
    public void setId(Long id) {
        this.id = id == null ? null : id.toString();
    }

    public String getExcludeMember() {
        return excludeMember;
    }

    public void setExcludeMember(String excludeMember) {
        this.excludeMember = excludeMember;
    }

    public Long getViewIdLong() {
        return viewIdLong;
    }

    public void setViewIdLong(Long viewIdLong) {
        this.viewIdLong = viewIdLong;
    }

    public String getParentNum() {
        return parentNum;
    }

    public void setParentNum(String parentNum) {
        this.parentNum = parentNum;
    }

    /**
     * 显示给用户：名称（没有时为编码）加范围名称，如 "差旅费(成员及所有下级)"
     */
    @Override
    public String toString() {
        // range is parsed as an int, so a non-numeric range throws NumberFormatException. When
        // range is null, or getRangeByVal returns null, the label is just the text.
        RangeEnum rangeEnum = range == null ? null : RangeEnum.getRangeByVal(Integer.parseInt(range));
        // Falls back to number only when name is null; an empty name is kept as it is.
        String text = name == null ? number : name;
        return rangeEnum == null ? text : text + "(" + rangeEnum.getName() + ")";
    }

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }
}
