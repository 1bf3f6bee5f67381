/*
 * Model cache object holding the report type, the OLAP data source id and the dimension map, all
 * set within this package by ModelCacheHelper. The map is the helper's own insertion-ordered map,
 * so lookups here see the same dimensions.
 */
package kd.epm.eb.common.cache.impl;

import java.util.Map;

import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 体系
 */
public class Model extends BaseCache {

    private static final long serialVersionUID = 1L;

    private String reportType;

    private Long dataSourceId;

    Map<String, Dimension> dimensions;

    public Model(Long id, String number, String name) {
        super(id, number, name);
    }

    void setReportType(String reportType) {
        this.reportType = reportType;
    }

    void setDataSourceId(Long dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /**
     * 体系的 OLAP 数据源（epm_datasource）
     */
    public Long getDataSourceId() {
        return dataSourceId;
    }

    /**
     * 体系立方体编码，即体系编码
     */
    public String getCubeNumber() {
        return getNumber();
    }

    public boolean isModelByEB() {
        // False when no report type was set, since equals is called on the enum's index.
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }

    public Dimension getDimension(String number) {
        return dimensions.get(number);
    }
}
