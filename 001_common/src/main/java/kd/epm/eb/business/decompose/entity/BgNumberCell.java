/*
 * Holds one numeric cell to write: its dataset id, the map that locates it, and the amount.
 */
package kd.epm.eb.business.decompose.entity;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 数值单元格：数据集、维度编码 -> 成员编码、金额
 */
public class BgNumberCell {

    private Long datasetId;

    /**
     * DataDecomposeService reads the dimensions in this map's key order and writes the members in
     * that same order, so the keys and the member values stay aligned.
     */
    private Map<String, String> memberMap;

    /**
     * The amount to add: written unchanged for detail cells, or split across the leaf
     * combinations.
     */
    private BigDecimal value;

    public BgNumberCell() {
    }

    public BgNumberCell(Long datasetId, Map<String, String> memberMap, BigDecimal value) {
        this.datasetId = datasetId;
        this.memberMap = memberMap;
        this.value = value;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String, String> memberMap) {
        this.memberMap = memberMap;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }
}
