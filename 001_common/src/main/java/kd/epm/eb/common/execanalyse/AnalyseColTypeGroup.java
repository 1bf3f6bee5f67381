/*
 * Wraps a list of AnalysePreColType values as one group; the list is null until setColTypes is
 * called, and it is stored by reference.
 */
package kd.epm.eb.common.execanalyse;

import java.util.List;

/**
 * 执行分析查询的列类型分组
 */
public class AnalyseColTypeGroup {

    private List<AnalysePreColType> colTypes;

    public List<AnalysePreColType> getColTypes() {
        return colTypes;
    }

    public void setColTypes(List<AnalysePreColType> colTypes) {
        this.colTypes = colTypes;
    }
}
