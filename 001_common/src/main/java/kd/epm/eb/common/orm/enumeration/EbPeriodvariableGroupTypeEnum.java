/*
 * Each group type holds every stored value that maps to it. PERIOD_OFFSET takes "1", the empty
 * string, a single space and null.
 */
package kd.epm.eb.common.orm.enumeration;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * eb_periodvariable的grouptype字段枚举
 */
public enum EbPeriodvariableGroupTypeEnum {
    YEAR("2"),//全年，仅当期间时有
    PERIOD_OFFSET("1",""," ",null);//期数，当期间时有，或递归&本期时有
    private List<String> valueStringList ;
    /**
     * The varargs are copied into a mutable ArrayList, and the getter hands out that same list, so
     * a caller's change affects the shared constant.
     */
    EbPeriodvariableGroupTypeEnum(String... valueStringArray){
        valueStringList = Lists.newArrayList(valueStringArray);
    }

    public List<String> getValueStringList() {
        return valueStringList;
    }
}
