package kd.epm.eb.common.f7;

import java.io.Serializable;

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

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }
}
