/*
 * Checks how ImportCell turns a cell read from an xlsx sheet into text for each cell type, given
 * the style index, format string, raw value and formatted value.
 */
package kd.epm.eb.formplugin.report.excel.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.junit.jupiter.api.Test;

import kd.epm.eb.formplugin.report.excel.helper.ExcelXlsxReader.CellDataType;

class ImportCellTest {

    private static String text(CellDataType type, short index, String format, String original, String value) {
        return new ImportCell(type, index, format, original, value).getDataValue(new DataFormatter());
    }

    @Test
    void formatsEachCellType() {
        assertEquals("TRUE", text(CellDataType.BOOL, (short) 0, null, "1", null));
        assertEquals("FALSE", text(CellDataType.BOOL, (short) 0, null, "0", null));
        // Error and formula cells come back as their raw text in double quotes, errors with an
        // ERROR: prefix.
        assertEquals("\"ERROR:#DIV/0!\"", text(CellDataType.ERROR, (short) 0, null, "#DIV/0!", null));
        assertEquals("\"SUM(A1:A2)\"", text(CellDataType.FORMULA, (short) 0, null, "SUM(A1:A2)", null));
        // Inline and shared string cells come back trimmed.
        assertEquals("inline", text(CellDataType.INLINESTR, (short) 0, null, " inline ", null));
        assertEquals("shared", new ImportCell((short) 0, null, " shared ").getDataValue(new DataFormatter()));
        // A numeric cell with a format uses it through the DataFormatter: 1234.5 with "#,##0.00"
        // gives "1,234.50", and with no format the text is 1234.5.
        assertEquals("1,234.50", text(CellDataType.NUMBER, (short) 4, "#,##0.00", "1234.5", null));
        assertEquals("1234.5", text(CellDataType.NUMBER, (short) 0, null, "1234.5", "1234.5"));
        // a date cell loses its empty time part
        assertEquals("2024-01-01", text(CellDataType.DATE, (short) 22, "yyyy-mm-dd hh:mm:ss", "45292", null));
        // The fraction 0.3541666667 of a day is 8.5 hours, so this value keeps the time part,
        // 08:30:00.
        assertEquals("2024-01-01 08:30:00", text(CellDataType.DATE, (short) 22, "yyyy-mm-dd hh:mm:ss", "45292.3541666667", null));
    }
}
