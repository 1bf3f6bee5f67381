/*
 * Turns each ISpreadContainer call into one JSON command and hands it to the page's custom control
 * through setData. Every method forwards its arguments unchanged to send, so the front end
 * receives them in parameter order.
 */
package kd.epm.eb.spread.control;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * 模板页面交给命令的表格：每个命令以 JSON（{"method", "args"}）发给页面上的表格控件
 */
public class SpreadContainer implements ISpreadContainer {

    private final IFormView view;
    private final String spreadKey;

    public SpreadContainer(IFormView view, String spreadKey) {
        this.view = view;
        this.spreadKey = spreadKey;
    }

    private void send(String method, Object... args) {
        // LinkedHashMap puts method before args in the JSON text.
        Map<String, Object> command = new LinkedHashMap<>(2);
        command.put("method", method);
        // The arguments become a JSON array, as in
        // {"method":"fieldDeleteRowCol","args":[area,2,1,true]}, and fastjson writes each CellArea
        // through its getters as r, c, rc and cc.
        command.put("args", Arrays.asList(args));
        // spreadKey must name a custom control on the view.
        CustomControl spread = view.getControl(spreadKey);
        spread.setData(JSON.toJSONString(command));
    }

    @Override
    public void setFListCells(List<ECell> cells, boolean editable, boolean multiSelect, boolean quickAddNew) {
        send("setFListCells", cells, editable, multiSelect, quickAddNew);
    }

    @Override
    public void resetCell(List<CellArea> areas) {
        send("resetCell", areas);
    }

    @Override
    public void updateCellValue2(List<ECell> cells) {
        // The command name sent is updateCellValue, not the Java method name.
        send("updateCellValue", cells);
    }

    @Override
    public void unlockCells(List<CellArea> areas) {
        send("unlockCells", areas);
    }

    @Override
    public void setCellStyle(List<AreasStyle> styles) {
        send("setCellStyle", styles);
    }

    @Override
    public void fieldDeleteRowCol(CellArea area, int start, int count, boolean isRow) {
        send("fieldDeleteRowCol", area, start, count, isRow);
    }

    @Override
    public void deleteRowCol(List<Integer> rows, List<Integer> cols) {
        send("deleteRowCol", rows, cols);
    }
}
