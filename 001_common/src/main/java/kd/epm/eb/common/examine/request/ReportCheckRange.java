/*
 * Used as the report part of both request types: SingleExamineCheckRequest holds one,
 * MultiExamineCheckRequest holds a list.
 */
package kd.epm.eb.common.examine.request;

import java.io.Serializable;
import java.util.List;

/**
 * Identifies one report by dataset, template and report process, and lists the ranges to check in
 * it.
 */
public class ReportCheckRange implements Serializable {

    private Long datasetId;

    private Long templateId;

    private Long reportProcessId;

    /**
     * Each CheckRange carries its own seq, so entries can be told apart without relying on list
     * order; null until set.
     */
    private List<CheckRange> checkRangeList;

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public List<CheckRange> getCheckRangeList() {
        return checkRangeList;
    }

    public void setCheckRangeList(List<CheckRange> checkRangeList) {
        this.checkRangeList = checkRangeList;
    }

    /**
     * Nested CheckRange.toString prints every member set in full, so this string grows with the
     * range size; CheckRange.toLogString prints only counts.
     */
    @Override
    public String toString() {
        return "{" +
                "datasetId=" + datasetId +
                ", templateId=" + templateId +
                ", reportProcessId=" + reportProcessId +
                ", checkRangeList=" + checkRangeList +
                '}';
    }
}
