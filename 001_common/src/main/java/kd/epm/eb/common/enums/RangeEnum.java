/*
 * Member ranges, each with a localized name and an int code stepping by 10 from 10 to 110, with
 * lookups by name or by code.
 */
package kd.epm.eb.common.enums;

/**
 * 成员范围
 */
public enum RangeEnum {
    ONLY(new MultiLangEnumBridge("仅成员本身", "RangeEnum_0", "epm-eb-common"), 10),
    DIRECTSUB_EXCLUDE(new MultiLangEnumBridge("直接下级(不含本身)", "RangeEnum_1", "epm-eb-common"), 20),
    DIRECTSUB(new MultiLangEnumBridge("成员及直接下级", "RangeEnum_2", "epm-eb-common"), 30),
    ALL_EXCLUDE(new MultiLangEnumBridge("所有下级(不含本身)", "RangeEnum_3", "epm-eb-common"), 40),
    ALL(new MultiLangEnumBridge("成员及所有下级", "RangeEnum_4", "epm-eb-common"), 50),
    PEERS_EXCLUDE(new MultiLangEnumBridge("同级成员(不含本身)", "RangeEnum_5", "epm-eb-common"), 60),
    PEERS(new MultiLangEnumBridge("成员及同级成员", "RangeEnum_6", "epm-eb-common"), 70),
    ALL_NOTDETAIL(new MultiLangEnumBridge("所有下级_仅非明细", "RangeEnum_7", "epm-eb-common"), 80),
    ALL_DETAIL(new MultiLangEnumBridge("所有下级_仅明细", "RangeEnum_8", "epm-eb-common"), 90),
    ALL_DETAIL_INCLUDE(new MultiLangEnumBridge("成员及所有明细下级", "RangeEnum_9", "epm-eb-common"), 100),
    ANCESTOR(new MultiLangEnumBridge("所有上级(不含本身)", "RangeEnum_10", "epm-eb-common"), 110),
    ;

    private final MultiLangEnumBridge name;

    private final int index;

    RangeEnum(MultiLangEnumBridge name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public int getIndex() {
        return index;
    }

    /**
     * 按名称取范围，名称不识别时为 null
     */
    public static RangeEnum getRangeByName(String name) {
        // Compares against getName(), the loaded localized text, so "成员及所有下级" finds ALL only when
        // the lookup returns that text.
        for (RangeEnum range : values()) {
            if (range.getName().equals(name)) {
                return range;
            }
        }
        return null;
    }

    /**
     * Linear scan on the int code: 50 gives ALL, 110 gives ANCESTOR, and 55 or 0 give null; stored
     * text such as "50" must be parsed to 50 first.
     */
    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum range : values()) {
            if (range.index == index) {
                return range;
            }
        }
        return null;
    }
}
