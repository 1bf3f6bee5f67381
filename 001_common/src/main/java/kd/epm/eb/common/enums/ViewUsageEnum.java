/*
 * Lists the uses a dimension view can have, each with a string index; only ANALYSIS, index "1",
 * exists.
 */
package kd.epm.eb.common.enums;

/**
 * 维度视图用途
 */
public enum ViewUsageEnum {
    ANALYSIS("1"),
    ;

    private final String index;

    ViewUsageEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
