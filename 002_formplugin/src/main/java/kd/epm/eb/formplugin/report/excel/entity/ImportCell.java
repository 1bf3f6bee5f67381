/*
 * Holds one cell read from an xlsx sheet: a type hint, a numeric format index and pattern, the raw
 * cell text and a value that has already been resolved. getDataValue combines them with a POI
 * DataFormatter to produce the trimmed display text. The type hint picks which of the two strings
 * is used and how it is formatted.
 */
package kd.epm.eb.formplugin.report.excel.entity;

import kd.epm.eb.formplugin.report.excel.helper.ExcelXlsxReader.CellDataType;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class ImportCell {

    /**
     * 下一个数据的类型
     */
    private CellDataType nextDataType = CellDataType.SSTINDEX;

    /**
     * 数据格式
     */
    private short formatIndex;

    /**
     * When this is null, a NUMBER cell skips the formatter and returns value unchanged.
     */
    private String formatString;

    /**
     * 单元格内容的原始值
     */
    private String originalValue;

    /**
     * 对单元格的值做的顺次的申明
     */
    private String value;


    /**
     * Leaves nextDataType at SSTINDEX and originalValue null, so getDataValue returns value as
     * given.
     */
    public ImportCell(short formatIndex, String formatString, String value) {
        this.formatIndex = formatIndex;
        this.formatString = formatString;
        this.value = value;
    }

    public ImportCell(CellDataType nextDataType, short formatIndex, String formatString,String originalValue,
                      String value) {
        this.nextDataType = nextDataType;
        this.formatIndex = formatIndex;
        this.formatString = formatString;
        this.originalValue = originalValue;
        this.value = value;
    }

    // region getter&setter
    public CellDataType getNextDataType() {
        return nextDataType;
    }

    public void setNextDataType(CellDataType nextDataType) {
        this.nextDataType = nextDataType;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    public short getFormatIndex() {
        return formatIndex;
    }

    public void setFormatIndex(short formatIndex) {
        this.formatIndex = formatIndex;
    }

    public String getFormatString() {
        return formatString;
    }

    public void setFormatString(String formatString) {
        this.formatString = formatString;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    // endregion getter&setter


    public String getDataValue(DataFormatter formatter){
        String thisStr = "";
        // 根据下一个格式化数据的 NextDataType类型，对单元格的值进行格式化
        switch (nextDataType) {
            case BOOL:
                // originalValue must be non-empty, or charAt throws. A first character of '0'
                // gives FALSE, and any other character, such as '1', gives TRUE.
                char first = originalValue.charAt(0);
                thisStr = first == '0' ? "FALSE" : "TRUE";
                break;
            case ERROR:
                thisStr = "\"ERROR:" + originalValue + '"';
                break;
            case FORMULA:
                thisStr = '"' + originalValue + '"';
                break;
            case INLINESTR:
                XSSFRichTextString rtsi = new XSSFRichTextString(originalValue);
                thisStr = rtsi.toString();
                break;
            case SSTINDEX:
                thisStr = value;
                break;
            case NUMBER:
                if (formatString != null) {
                    // originalValue must parse as a double, or a NumberFormatException propagates.
                    // For example, "1234.5" is rendered with the pattern in formatString.
                    thisStr = formatter.formatRawCellContents(Double.parseDouble(originalValue),
                            formatIndex, formatString).trim();
                } else {
                    thisStr = value;
                }
                break;
            case DATE:
                thisStr = formatter.formatRawCellContents(Double.parseDouble(originalValue),
                        formatIndex, formatString);
                // 对日期字符串作特殊处理
                thisStr = thisStr.replace("T", " ");
                // A date-time at midnight keeps only its date part: 'T' becomes a space, the zero
                // time is removed, and the trim at the end drops the leftover trailing space.
                thisStr = thisStr.replace("00:00:00","");
                break;
            default:
                // The blank placeholder is trimmed away by the return, so unknown types yield an
                // empty string.
                thisStr = " ";
                break;
        }
        return thisStr.trim();

    }
}
