/*
 * Bean that fastjson fills from one areaRanges entry through its setters; any key missing from the
 * entry keeps the default set here.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板 JSON 中的区域设置（areaRanges 的一项）
 */
public class MultiAreaSetting implements IMultiAreaSetting {

    /**
     * Has no default, so it stays null when the entry gives no areaRange.
     */
    private String areaRange;
    /**
     * Empty lists by default rather than null, though a setter can still replace them with null.
     */
    private List<String> rowdims = new ArrayList<>();
    private List<String> coldims = new ArrayList<>();
    /**
     * Defaults to the area's top-left cell.
     */
    private String startPosition = "A1";
    private List<String> floatInfos = new ArrayList<>();
    /**
     * -1 is neither 0 nor 1, so an entry without floatOnWhere describes a fixed area.
     */
    private int floatOnWhere = -1;

    @Override
    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    @Override
    public List<String> getRowdims() {
        return rowdims;
    }

    public void setRowdims(List<String> rowdims) {
        this.rowdims = rowdims;
    }

    @Override
    public List<String> getColdims() {
        return coldims;
    }

    public void setColdims(List<String> coldims) {
        this.coldims = coldims;
    }

    @Override
    public String getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(String startPosition) {
        this.startPosition = startPosition;
    }

    @Override
    public List<String> getFloatInfos() {
        return floatInfos;
    }

    public void setFloatInfos(List<String> floatInfos) {
        this.floatInfos = floatInfos;
    }

    @Override
    public int getFloatOnWhere() {
        return floatOnWhere;
    }

    public void setFloatOnWhere(int floatOnWhere) {
        this.floatOnWhere = floatOnWhere;
    }
}
