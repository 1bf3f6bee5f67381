package kd.epm.eb.formplugin.report.excel.helper;

/**
 * xlsx 读取
 */
public class ExcelXlsxReader {

    /**
     * 单元格数据的类型（xlsx 单元格的 t 属性及数字格式）
     */
    public enum CellDataType {
        /**
         * SSTINDEX cells hold an index into the workbook's shared strings table, not the text
         * itself.
         */
        BOOL, ERROR, FORMULA, INLINESTR, SSTINDEX, NUMBER, DATE
    }
}
