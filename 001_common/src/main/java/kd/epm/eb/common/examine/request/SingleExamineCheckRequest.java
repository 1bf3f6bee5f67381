/*
 * Carries a check request for exactly one report: the model, the executor, the trigger event and a
 * single ReportCheckRange. The nested ReportCheckRange and its CheckRange entries are Serializable
 * too, so the whole request can be serialized when the map contents are.
 */
package kd.epm.eb.common.examine.request;

import java.io.Serializable;

import kd.epm.eb.common.enums.TriggerEventEnum;

/**
 * 单个报告的审计请求
 */
public class SingleExamineCheckRequest implements Serializable {

    private Long modelId;

    private Long executorId;

    private TriggerEventEnum triggerEvent;

    /**
     * Null until set; it names the dataset, template and report process and holds the ranges.
     */
    private ReportCheckRange reportCheckRange;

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

    public ReportCheckRange getReportCheckRange() {
        return reportCheckRange;
    }

    public void setReportCheckRange(ReportCheckRange reportCheckRange) {
        this.reportCheckRange = reportCheckRange;
    }

    /**
     * Prints model, executor and the nested range, but not the trigger event.
     */
    @Override
    public String toString() {
        return "SingleExamineCheckRequest{" +
                "modelId=" + modelId +
                ", executorId=" + executorId +
                ", reportCheckRange=" + reportCheckRange +
                '}';
    }
}
