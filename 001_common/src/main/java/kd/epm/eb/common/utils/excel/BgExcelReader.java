/*
 * Loads a workbook from a stream, after which read returns, for every row from a start row to the
 * last row of the first sheet, the displayed text of a column range. readByInputstream must come
 * before read, because read uses the stored workbook.
 */
package kd.epm.eb.common.utils.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 读 Excel 第一页的单元格文本
 */
public class BgExcelReader {

    private Workbook workbook;

    public static BgExcelReader getInstance() {
        return new BgExcelReader();
    }

    public BgExcelReader readByInputstream(InputStream in) {
        // The stream is closed here once loading finishes, whether or not it succeeds.
        try (InputStream input = in) {
            workbook = WorkbookFactory.create(input);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return this;
    }

    /**
     * 从第 row 行到最后一行，每行取 fromCol 到 toCol 列的文本；空单元格为 null
     */
    public List<List<String>> read(int row, int fromCol, int toCol) {
        Sheet sheet = workbook.getSheetAt(0);
        DataFormatter formatter = new DataFormatter();
        List<List<String>> rows = new ArrayList<>(16);
        for (int r = row; r <= sheet.getLastRowNum(); r++) {
            Row sheetRow = sheet.getRow(r);
            List<String> cells = new ArrayList<>(toCol - fromCol + 1);
            for (int c = fromCol; c <= toCol; c++) {
                // Missing rows and cells still produce entries, so every row list has toCol -
                // fromCol + 1 items; reading columns 0 to 2 of a blank row gives three nulls.
                Cell cell = sheetRow == null ? null : sheetRow.getCell(c);
                String text = cell == null ? "" : formatter.formatCellValue(cell);
                cells.add(text.isEmpty() ? null : text);
            }
            rows.add(cells);
        }
        return rows;
    }
}
