/*
 * Immutable pairing of a member map and a cell value. The map is stored as given, not copied, so
 * later changes by the caller show through.
 */
package kd.epm.eb.common.olapdao;

import java.util.Map;

/**
 * 立方体的一个单元格：各维度的成员编码及其值
 */
public class BGCell {

    private final Map<String, String> memberMap;

    private final Object value;

    public BGCell(Map<String, String> memberMap, Object value) {
        this.memberMap = memberMap;
        this.value = value;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public Object getValue() {
        return value;
    }
}
