/*
 * Lists the preset column types of the execution analysis, each pairing a localized caption with a
 * lowercase number used for lookup.
 */
package kd.epm.eb.common.execanalyse;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum AnalysePreColType {

    BUDGET(getBudget(), "budget"),
    OCCUPY(getOccupy(), "occupy"),
    EXECUTE(getExecute(), "execute"),
    INIT_ACTUAL(getInitActual(), "initactual"),
    ACTUAL(getActual(), "actual"),
    BUD_ACT_RATE(getBudActRate(), "budactrate"),
    BUD_OCCUPY(getBudOccupy(), "budoccupy"),
    BALANCE(getBalance(), "balance"),
    AMOUNT_RANGE(getAmountRange(), "amountrange");

    /**
     * Kept as a bridge and resolved by loadKDString on each getDesc call, so the text is loaded at
     * call time, not fixed when the constant is created.
     */
    MultiLangEnumBridge desc;
    String number;

    AnalysePreColType(MultiLangEnumBridge desc, String number) {
        this.desc = desc;
        this.number = number;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    /**
     * Enum constants are shared, so changing a number here changes it for every caller and for
     * getColByNumber lookups.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Linear scan with case-sensitive equals over the current numbers; returns null when no
     * constant matches.
     */
    public static AnalysePreColType getColByNumber(String number) {
        for (AnalysePreColType value : AnalysePreColType.values()) {
            if (value.getNumber().equals(number)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Each helper builds a new bridge from default Chinese text, a resource key numbered in
     * declaration order and the epm-eb-common identifier.
     */
    private static MultiLangEnumBridge getBudget() {
        return new MultiLangEnumBridge("预算编制数", "AnalysePreColType_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOccupy() {
        return new MultiLangEnumBridge("占用数", "AnalysePreColType_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getExecute() {
        return new MultiLangEnumBridge("执行数", "AnalysePreColType_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getInitActual() {
        return new MultiLangEnumBridge("初始化实际数", "AnalysePreColType_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getActual() {
        return new MultiLangEnumBridge("实际数", "AnalysePreColType_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBudActRate() {
        return new MultiLangEnumBridge("预实比", "AnalysePreColType_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBudOccupy() {
        return new MultiLangEnumBridge("调整在途占用数", "AnalysePreColType_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBalance() {
        return new MultiLangEnumBridge("预算余额", "AnalysePreColType_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAmountRange() {
        return new MultiLangEnumBridge("累计数", "AnalysePreColType_8", "epm-eb-common");
    }
}
