/*
 * Selection modes whose string indexes run "0", "1", "2" in declaration order.
 */
package kd.epm.eb.common.entity.memberF7;

/**
 * 范围选择的模式：普通（返回已选行）、浮动（返回行列成员，可浮动、快速新增）、无范围
 */
public enum F7PatternEnum {
    NORMAL("0"),
    FLOAT("1"),
    NORANGE("2"),
    ;

    private final String index;

    F7PatternEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
