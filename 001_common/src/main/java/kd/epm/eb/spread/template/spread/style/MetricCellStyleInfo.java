/*
 * Mutable bean for one metric's cell style: metric number, style type and number format. The
 * no-argument constructor leaves all three empty for the setters to fill.
 */
package kd.epm.eb.spread.template.spread.style;

/**
 * 度量单元格样式：度量编码、样式类型与数字格式（DecimalFormat 的格式串）
 */
public class MetricCellStyleInfo {

    private String metricNumber;

    /**
     * Primitive, so a style parsed without a type reads 0.
     */
    private int type;

    private String fm;

    public MetricCellStyleInfo() {
    }

    public MetricCellStyleInfo(String metricNumber, int type, String fm) {
        this.metricNumber = metricNumber;
        this.type = type;
        this.fm = fm;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }
}
