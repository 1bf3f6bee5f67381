/*
 * Commands that a page's spreadsheet control can receive: dropdown cells, resets, value updates,
 * unlocking, styling and row or column deletion.
 */
package kd.epm.eb.spread.control;

import java.util.List;

import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * 页面上的表格控件：命令发给前端表格
 */
public interface ISpreadContainer {

    /** 单元格设为下拉选择（F7）：可编辑、多选、可快速新增 */
    void setFListCells(List<ECell> cells, boolean editable, boolean multiSelect, boolean quickAddNew);

    /** 单元格恢复为普通单元格 */
    void resetCell(List<CellArea> areas);

    /**
     * Writes the given cells' values into the sheet.
     */
    void updateCellValue2(List<ECell> cells);

    /**
     * Makes the given areas editable.
     */
    void unlockCells(List<CellArea> areas);

    /**
     * Each entry applies its style to all of its areas.
     */
    void setCellStyle(List<AreasStyle> styles);

    /** 在区域内删除从 start 起 count 行（isRow）或列，区域内其后的单元格前移 */
    void fieldDeleteRowCol(CellArea area, int start, int count, boolean isRow);

    /** 删除整行、整列（从 0 开始） */
    void deleteRowCol(List<Integer> rows, List<Integer> cols);
}
