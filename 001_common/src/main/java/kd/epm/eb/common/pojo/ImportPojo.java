/*
 * Mutable bean holding a JSON parameter string, kept unparsed, and the imported rows.
 */
package kd.epm.eb.common.pojo;

import java.util.List;
import java.util.Map;

/**
 * 引入数据：校验参数与引入的行（列标识到单元格文本）
 */
public class ImportPojo {

    /**
     * 引入校验所需参数的JSON字符串
     */
    private String checkParamString;

    /**
     * One map per row, from column key to cell text. The list is stored and returned as the same
     * reference.
     */
    private List<Map<String, String>> rowMapList;

    public String getCheckParamString() {
        return checkParamString;
    }

    public void setCheckParamString(String checkParamString) {
        this.checkParamString = checkParamString;
    }

    public List<Map<String, String>> getRowMapList() {
        return rowMapList;
    }

    public void setRowMapList(List<Map<String, String>> rowMapList) {
        this.rowMapList = rowMapList;
    }
}
