/*
 * Holds the columns of one header or entry section of a bill import template, along with nested
 * groups for child entries. Both maps keep insertion order, so columns and entries come back in
 * the order they were added.
 */
package kd.epm.eb.business.billimpexp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.business.billimpexp.col.ExcelCol;

/**
 * 单据引入模板的一组列：单据头或一个分录，键为字段列标识
 */
public class BillColGroup {

    private final String key;

    private final Map<String, ExcelCol> baseCols = new LinkedHashMap<>(16);

    /**
     * Child entries are keyed by entry key and can nest further groups.
     */
    private final Map<String, BillColGroup> childEntrys = new LinkedHashMap<>(4);

    /**
     * Defaults to false until setMustInput is called.
     */
    private boolean mustInput;

    public BillColGroup(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Map<String, ExcelCol> getBaseCols() {
        return baseCols;
    }

    public Map<String, BillColGroup> getChildEntrys() {
        return childEntrys;
    }

    /**
     * 分录是否至少要有一行
     */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
