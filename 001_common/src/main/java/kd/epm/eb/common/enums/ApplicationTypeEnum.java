/*
 * Applications, each with a lowercase code and a report type index running "1" to "7" in
 * declaration order.
 */
package kd.epm.eb.common.enums;

/**
 * 应用类型：appnum 为应用编码，index 对应 epm_model.reporttype
 */
public enum ApplicationTypeEnum {
    EB("eb", "1"),

    BGMD("bgmd", "2"),

    BGBD("bgbd", "3"),

    BG("bg", "4"),

    BGM("bgm", "5"),

    BGC("bgc", "6"),

    BGRP("bgrp", "7"),
    ;

    private final String appnum;

    private final String index;

    ApplicationTypeEnum(String appnum, String index) {
        this.appnum = appnum;
        this.index = index;
    }

    public String getAppnum() {
        return appnum;
    }

    /**
     * The index is a string, so a stored report type matches by equals; "4" matches BG.
     */
    public String getIndex() {
        return index;
    }
}
