/*
 * Plain bean holding the two style values, read and written through its getters and setters.
 */
package kd.epm.eb.spread.command.style;

/**
 * 单元格样式：背景色 bkc（空为清除）、格式 fm（"@" 为文本）
 */
public class CellStyleInfo {

    private String bkc;
    private String fm;

    public String getBkc() {
        return bkc;
    }

    public void setBkc(String bkc) {
        this.bkc = bkc;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }
}
