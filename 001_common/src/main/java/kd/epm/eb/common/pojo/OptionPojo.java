/*
 * Mutable label and value pair of Strings for one drop-down entry, both null until set.
 */
package kd.epm.eb.common.pojo;

/**
 * 下拉选项：显示文本与值
 */
public class OptionPojo {

    private String labelString;

    private String valueString;

    public String getLabelString() {
        return labelString;
    }

    public void setLabelString(String labelString) {
        this.labelString = labelString;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }
}
