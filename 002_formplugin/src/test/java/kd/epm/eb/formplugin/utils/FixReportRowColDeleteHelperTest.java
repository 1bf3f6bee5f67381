/*
 * Runs FixReportRowColDeleteHelper.invokeDeleteRowCol on a parsed template whose areas are backed
 * by in-memory sheets and a formula map. The helper changes the MultiAreaManager ranges, the area
 * sheets and the formula map in place. It sends its spread changes as commands through the
 * SpreadContainer, and the view keeps them as records. The first test compares those commands one
 * by one as parsed JSON. The second checks that an area beside a left-right float area shrinks in
 * the same way.
 */
package kd.epm.eb.formplugin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.launch.Host;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;

/**
 * Area 0 (A1:E5, fixed): entity and its code property in columns A-B, periods in row 1. Area 1 (A8:C10) floats up
 * and down from A9 with one account row; a formula sits below both.
 */
class FixReportRowColDeleteHelperTest {

    /**
     * Area 1 floats on Account from start position A2 with floatOnWhere 1; the second test's
     * left-right area uses 0.
     */
    private static final String TEMPLATE = "{\"areaRanges\": ["
            + "{\"areaRange\": \"A1:E5\", \"rowdims\": [\"Entity\"], \"coldims\": [\"BudgetPeriod\"]},"
            + "{\"areaRange\": \"A8:C10\", \"coldims\": [\"Account\"], \"startPosition\": \"A2\", \"floatInfos\": [\"Account\"], \"floatOnWhere\": 1}]}";

    /**
     * Builds a cell at a sheet-local row and column with its float flag, plus one user object when
     * a key is given.
     */
    private static ECell cell(int row, int col, Object value, String key, Object userObject, boolean isFloat) {
        ECell cell = new ECell(row, col, value);
        cell.setFloatCell(isFloat);
        if (key != null) {
            cell.setUserObject(key, userObject);
        }
        return cell;
    }

    @Test
    void deletesHeaderRowsAndColumnsShiftsAreasAndFormulasAndStylesFloatCells() {
        ITemplateModel template = TemplateModelJSONUtil.parseITemplateModel(TEMPLATE);
        ESheet fixed = new ESheet();
        // Area 0's sheet holds the period header P1 in row 0, entity E1 and its code property in
        // row 1, and the value 10 at row 1, column 2.
        fixed.add(cell(0, 2, "P1", null, null, false));
        fixed.add(cell(1, 0, "E1", null, null, false));
        fixed.add(cell(1, 1, "001", "property", "code", false));
        fixed.add(cell(1, 2, 10, null, null, false));
        ESheet floating = new ESheet();
        // Area 1's sheet holds float cell M1, the quick-add cell below it, and a fixed value 5
        // beside M1.
        floating.add(cell(0, 0, "M1", null, null, true));
        floating.add(cell(1, 0, null, "isQuickAddNew", "true", true));
        floating.add(cell(0, 1, 5, null, null, false));
        List<MultiAreaManager> areas = List.of(
                new MultiAreaManager(template.getAreaRanges().get(0), fixed, Map.of("Entity", List.of(new PropertyObj("code")))),
                new MultiAreaManager(template.getAreaRanges().get(1), floating, new HashMap<>()));
        // Kept as a LinkedHashMap copy so the helper can rewrite it in place.
        Map<String, String> formulas = new LinkedHashMap<>(Map.of("B12", "=B9+B10"));
        // a formula in a deleted row goes with its row, not onto the cell moved up into its place
        formulas.put("B11", "=B9");
        FormView view = Host.open("eb_fixtemplateprocess", new HashMap<>());

        FixReportRowColDeleteHelper.invokeDeleteRowCol(template, new EbSpreadManager(areas, formulas),
                new SpreadContainer(view, "spreadap"), view, true);

        // Rows 5 and 11 go, which are indexes 4 and 10 in the deleteRowCol commands, and two
        // columns leave area 0. So A1:E5 becomes A1:C4, and A8:C10 moves up one row to A7:C9.
        assertEquals(List.of("A1:C4", "A7:C9"), List.of(areas.get(0).getAreaRange().toString(), areas.get(1).getAreaRange().toString()));
        List<String> left = new ArrayList<>();
        fixed.iteratorECells(c -> left.add(c.getRow() + "," + c.getCol() + "=" + c.getValue()));
        // The header, entity and code cells are gone, and the value moves from 1,2 to 0,0.
        assertEquals(List.of("0,0=10"), left);
        // B12 lies below both deleted rows and moves up two to B10. Its references B9 and B10 lie
        // between the deleted rows and move up one to B8 and B9. B11 is in a deleted row and is
        // dropped.
        assertEquals(Map.of("B10", "=B8+B9"), formulas);

        List<Object> commands = new ArrayList<>();
        for (String record : view.getRecords()) {
            // Each record carries its command as JSON from the first brace, and its method and
            // args are kept for comparison.
            JSONObject command = JSON.parseObject(record.substring(record.indexOf('{')));
            commands.add(List.of(command.getString("method"), command.getJSONArray("args")));
        }
        List<Object> expected = new ArrayList<>();
        // Float sheet rows 0 and 1 appear as spread rows 8 and 9, that is A9 and A10. M1 is set on
        // row 8 and the quick-add cell on row 9, and both are unlocked and given the text format
        // @.
        for (String command : List.of(
                "deleteRowCol[[10],null]",
                "setCellStyle[[{\"range\":[{\"c\":0,\"cc\":3,\"r\":8,\"rc\":1}],\"style\":{\"bkc\":\"\"}}]]",
                "setFListCells[[{\"col\":0,\"floatCell\":false,\"row\":8,\"value\":\"M1\"}],true,false,false]",
                "setFListCells[[{\"col\":0,\"floatCell\":false,\"row\":9}],true,false,true]",
                "resetCell[[{\"c\":1,\"cc\":1,\"r\":8,\"rc\":1}]]",
                "updateCellValue[[{\"col\":0,\"floatCell\":false,\"row\":8,\"value\":\"M1\"}]]",
                "unlockCells[[{\"c\":0,\"cc\":1,\"r\":8,\"rc\":1},{\"c\":0,\"cc\":1,\"r\":9,\"rc\":1}]]",
                "setCellStyle[[{\"range\":[{\"c\":0,\"cc\":1,\"r\":8,\"rc\":1},{\"c\":0,\"cc\":1,\"r\":9,\"rc\":1}],\"style\":{\"bkc\":\"\",\"fm\":\"@\"}}]]",
                "fieldDeleteRowCol[{\"c\":0,\"cc\":5,\"r\":0,\"rc\":5},0,2,false]",
                "fieldDeleteRowCol[{\"c\":0,\"cc\":5,\"r\":0,\"rc\":5},0,1,true]",
                "deleteRowCol[[4],null]")) {
            // Splits each expected text at its first bracket and parses the rest, so spacing and
            // key order do not affect the match.
            expected.add(List.of(command.substring(0, command.indexOf('[')), JSON.parseArray(command.substring(command.indexOf('[')))));
        }
        // the row band of the up-down float area is one (account) row high and three columns wide
        assertEquals(expected, commands);
    }

    @Test
    void anEdgeLeftRightFloatAreaKeepsTheColumnsRightOfIt() {
        // A left-right float area A1:C3 on Account with floatOnWhere 0, and a second area E1:F3 to
        // its right.
        ITemplateModel template = TemplateModelJSONUtil.parseITemplateModel("{\"areaRanges\": ["
                + "{\"areaRange\": \"A1:C3\", \"rowdims\": [\"Account\"], \"coldims\": [\"BudgetPeriod\"], \"startPosition\": \"A2\", \"floatInfos\": [\"Account\"], \"floatOnWhere\": 0},"
                + "{\"areaRange\": \"E1:F3\", \"coldims\": [\"Version\"]}]}");
        List<MultiAreaManager> areas = List.of(new MultiAreaManager(template.getAreaRanges().get(0), new ESheet(), new HashMap<>()),
                new MultiAreaManager(template.getAreaRanges().get(1), new ESheet(), new HashMap<>()));
        FormView view = Host.open("eb_fixtemplateprocess", new HashMap<>());

        FixReportRowColDeleteHelper.invokeDeleteRowCol(template, new EbSpreadManager(areas, new LinkedHashMap<>()),
                new SpreadContainer(view, "spreadap"), view, true);

        // Both areas lose one row and keep their columns, so E1:F3 is not shifted left.
        assertEquals(List.of("A1:C2", "E1:F2"), List.of(areas.get(0).getAreaRange().toString(), areas.get(1).getAreaRange().toString()));
    }
}
