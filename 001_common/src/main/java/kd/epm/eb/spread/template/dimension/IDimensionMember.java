/*
 * Read access to a member's id, number, name, scope, category and long number; setNumber is its
 * only mutator.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;

/**
 * 模板行列上的一个维度成员及其范围
 */
public interface IDimensionMember extends Serializable {

    long getId();

    String getNumber();

    void setNumber(String number);

    String getName();

    /** 范围，RangeEnum 的整数值 */
    int getScope();

    /** 类别，RangeF7PropertyCataEnum 的值 */
    String getType();

    String getLongNumber();
}
