/*
 * Lists the three kinds of export that a report export request can carry.
 */
package kd.epm.eb.spread.report.excel.constant;

/**
 * 报表导出的类型：导出数据、导出模板、按组织导出
 */
public enum ReportExportTypeEnum {
    EXPORT_DATA, EXPORT_TEMPLATE, EXPORT_BY_ORG
}
