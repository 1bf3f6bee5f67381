/*
 * Height and width kept as text. Each setter returns this so calls chain, e.g. new
 * StylePojo().setHeightString(h).setWidthString(w).
 */
package kd.epm.eb.common.pojo;

/**
 * 页面尺寸样式
 */
public class StylePojo {

    private String heightString;

    private String widthString;

    public String getHeightString() {
        return heightString;
    }

    public StylePojo setHeightString(String heightString) {
        this.heightString = heightString;
        return this;
    }

    public String getWidthString() {
        return widthString;
    }

    public StylePojo setWidthString(String widthString) {
        this.widthString = widthString;
        return this;
    }
}
