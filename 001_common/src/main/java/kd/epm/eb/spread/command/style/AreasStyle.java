/*
 * Pairs one cell style with every area in its list, and the pair goes as a whole to the spread
 * control's setCellStyle.
 */
package kd.epm.eb.spread.command.style;

import java.util.List;

import kd.epm.eb.spread.command.rangedefined.CellArea;

/**
 * 一组区域的样式
 */
public class AreasStyle {

    private List<CellArea> range;
    private CellStyleInfo style;

    public List<CellArea> getRange() {
        return range;
    }

    public void setRange(List<CellArea> range) {
        this.range = range;
    }

    public CellStyleInfo getStyle() {
        return style;
    }

    public void setStyle(CellStyleInfo style) {
        this.style = style;
    }
}
