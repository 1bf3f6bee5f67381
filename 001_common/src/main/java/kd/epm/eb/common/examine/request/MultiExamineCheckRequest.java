/*
 * Asks for checks over several reports of one model in a single call, carrying the executor, the
 * trigger event and one ReportCheckRange per report.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;

import kd.epm.eb.common.enums.TriggerEventEnum;

public class MultiExamineCheckRequest {

    private Long modelId;

    private Long executorId;

    private TriggerEventEnum triggerEvent;

    /**
     * Each entry names one report and its ranges; null until set.
     */
    private List<ReportCheckRange> reportCheckRangeList;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getExecutorId() {
        return executorId;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public TriggerEventEnum getTriggerEvent() {
        return triggerEvent;
    }

    public void setTriggerEvent(TriggerEventEnum triggerEvent) {
        this.triggerEvent = triggerEvent;
    }

    public List<ReportCheckRange> getReportCheckRangeList() {
        return reportCheckRangeList;
    }

    public void setReportCheckRangeList(List<ReportCheckRange> reportCheckRangeList) {
        this.reportCheckRangeList = reportCheckRangeList;
    }

    /**
     * Prints model, executor and the nested ranges, but not the trigger event.
     */
    @Override
    public String toString() {
        return "MultiExamineCheckRequest{" +
                "modelId=" + modelId +
                ", executorId=" + executorId +
                ", reportCheckRangeList=" + reportCheckRangeList +
                '}';
    }
}
