/*
 * Records a scheme's layout: lists of row and page dimensions and a single column dimension. It is
 * Serializable with a fixed serialVersionUID, so its fields make up its serialized form. Each
 * field stays null until its setter is called, and the lists are stored by reference.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.List;

/**
 * 执行分析方案的维度布局
 */
public class SchemeDimension implements Serializable {
    private static final long serialVersionUID = 1L;

    // 行维度
    private List<String> rowDims;

    // 列维度
    private String colDim;

    // 页面维度
    private List<String> pageDims;

    public List<String> getRowDims() {
        return rowDims;
    }

    public void setRowDims(List<String> rowDims) {
        this.rowDims = rowDims;
    }

    public String getColDim() {
        return colDim;
    }

    public void setColDim(String colDim) {
        this.colDim = colDim;
    }

    public List<String> getPageDims() {
        return pageDims;
    }

    public void setPageDims(List<String> pageDims) {
        this.pageDims = pageDims;
    }
}
