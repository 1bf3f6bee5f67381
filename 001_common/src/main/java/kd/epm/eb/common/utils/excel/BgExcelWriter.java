/*
 * Fills an Excel template. The writer keeps a current sheet and a current row and column; each
 * createRow writes at that position and moves down one row, and getDownloadUrl saves the workbook
 * to the temporary file cache. readTemplateByClasspath must come first, because every other call
 * uses the loaded workbook.
 */
package kd.epm.eb.common.utils.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 按模板写 Excel：行依次写在当前页的当前位置，写完后生成下载地址
 */
public class BgExcelWriter {

    private Workbook workbook;

    private Sheet sheet;

    /**
     * Zero-based index of the next row to write; createRow advances it by one.
     */
    private int rowIndex;

    /**
     * Zero-based column where each written row starts; it stays the same from row to row.
     */
    private int colIndex;

    public static BgExcelWriter getInstance() {
        return new BgExcelWriter();
    }

    /**
     * 读取类路径下的模板，当前页为第一页，位置在模板已有行之后
     */
    public BgExcelWriter readTemplateByClasspath(String path) {
        try (InputStream in = BgExcelWriter.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                // A missing resource is turned into an IOException, so it is reported through the
                // same template error message.
                throw new IOException(path);
            }
            workbook = WorkbookFactory.create(in);
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadResFormat("读取模板失败：%1", "BgExcelWriter_0", "epm-eb-common", e.getMessage()));
        }
        sheet = workbook.getSheetAt(0);
        // Writing starts below the template's last row, so a template whose header ends at index 1
        // receives data from index 2.
        setStarPosition(sheet.getLastRowNum() + 1, 0);
        return this;
    }

    /**
     * 新建一页并作为当前页，从第一行写起
     */
    public void createSheet(String name) {
        sheet = workbook.createSheet(name);
        setStarPosition(0, 0);
    }

    public void setStarPosition(int row, int col) {
        rowIndex = row;
        colIndex = col;
    }

    public void createRow(List<String> values) {
        createRow(values.toArray());
    }

    /**
     * 在当前位置写一行，空值留空
     */
    public void createRow(Object[] values) {
        // An existing row is reused, so cells can be added to a row the template already has.
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                row.createCell(colIndex + i).setCellValue(values[i].toString());
            }
        }
        rowIndex++;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    /**
     * 把工作簿存为临时文件，返回其下载地址
     */
    public String getDownloadUrl(String fileName) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), 5000);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
