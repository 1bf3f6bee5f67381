/*
 * Models a stored check report: the model, dataset, template and report process it covers, the
 * overall result, the trigger event, the executor and one result per examine. Results arrive
 * either one at a time through addExamineCheckResultForExamine, which keeps the overall result as
 * the worst seen, or all at once when of rebuilds the report from a DynamicObject. In both paths
 * the examine number of each result is appended to examineNumberList in the same order, so the two
 * lists stay index-aligned.
 */
package kd.epm.eb.common.examine.domain.report;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.utils.base.JsonUtils;

public class ExamineCheckReport {
    /**
     * Primitive, so it reads 0 until setId or of assigns it.
     */
    private long id;

    private String number;

    private Date date;

    private Long modelId;

    private Long datasetId;

    //报告 即模版
    private Long templateId;

    private Long reportProcessId;

    /**
     * of never fills this, so it stays null unless the deprecated setter is used.
     */
    private List<CheckRange> checkRangeList;

    /**
     * Starts null, so the first addExamineCheckResultForExamine call passes null as the current
     * value to worse.
     */
    private ExamineCheckResultEnum examineCheckResultEnum;

    /**
     * Default linked list for incremental adds; of swaps in an array list.
     */
    private List<ExamineCheckResultForExamine> examineCheckResultForExamineList = Lists.newLinkedList();

    /**
     * Parallel to the results list: entry i is the examine number of result i.
     */
    private List<String> examineNumberList = Lists.newLinkedList();

    //触发事件
    private TriggerEventEnum targetEvent;

    //操作人id
    private Long executorId;

    private Long examineAnnotationId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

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

    @Deprecated
    public void setCheckRangeList(List<CheckRange> checkRangeList) {
        this.checkRangeList = checkRangeList;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public void setExamineCheckResultEnum(ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineCheckResultEnum = examineCheckResultEnum;
    }

    public List<ExamineCheckResultForExamine> getExamineCheckResultForExamineList() {
        return examineCheckResultForExamineList;
    }

    /**
     * Replaces only the results list; examineNumberList is untouched, so callers that set one must
     * also set the other to keep them aligned.
     */
    public void setExamineCheckResultForExamineList(List<ExamineCheckResultForExamine> examineCheckResultForExamineList) {
        this.examineCheckResultForExamineList = examineCheckResultForExamineList;
    }

    public List<String> getExamineNumberList() {
        return examineNumberList;
    }

    public void setExamineNumberList(List<String> examineNumberList) {
        this.examineNumberList = examineNumberList;
    }

    /**
     * Replaces the overall result only when worse reports the incoming one as worse than the
     * current, so the report keeps the worst result seen; the result and its number are appended
     * whether or not the overall result changed.
     */
    public void addExamineCheckResultForExamine(ExamineCheckResultForExamine examineCheckResultForExamine) {
        if (ExamineCheckResultEnum.worse(this.examineCheckResultEnum, examineCheckResultForExamine.getExamineCheckResultEnum())) {
            this.examineCheckResultEnum = examineCheckResultForExamine.getExamineCheckResultEnum();
        }
        this.examineCheckResultForExamineList.add(examineCheckResultForExamine);
        this.examineNumberList.add(examineCheckResultForExamine.getExamineNumber());
    }

    public void setTargetEvent(TriggerEventEnum targetEvent) {
        this.targetEvent = targetEvent;
    }

    public TriggerEventEnum getTargetEvent() {
        return targetEvent;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public Long getExecutorId() {
        return executorId;
    }

    public Long getExamineAnnotationId() {
        return examineAnnotationId;
    }

    public void setExamineAnnotationId(Long examineAnnotationId) {
        this.examineAnnotationId = examineAnnotationId;
    }

    /**
     * Rebuilds a report from a loaded entity, reading related ids through paths such as "model.id"
     * and "creater.id".
     */
    public static ExamineCheckReport of(DynamicObject doj) {
        ExamineCheckReport examineCheckReport = new ExamineCheckReport();
        examineCheckReport.setId(doj.getLong("id"));
        examineCheckReport.setNumber(doj.getString("number"));
        examineCheckReport.setDate(doj.getDate("createdate"));
        examineCheckReport.setModelId(doj.getLong("model.id"));
        examineCheckReport.setDatasetId(doj.getLong("dataset.id"));
        examineCheckReport.setTemplateId(doj.getLong("template.id"));
        examineCheckReport.setReportProcessId(doj.getLong("reportprocess.id"));
        // The result is stored as the text of an integer index; a null or non-numeric value throws
        // NumberFormatException from Integer.parseInt.
        examineCheckReport.setExamineCheckResultEnum(ExamineCheckResultEnum.getEnumByIndex(Integer.parseInt(doj.getString("checkresult"))));
        examineCheckReport.setTargetEvent(TriggerEventEnum.getTriggerEventEnum(doj.getString("executetype")));
        examineCheckReport.setExecutorId(doj.getLong("creater.id"));
        examineCheckReport.setExamineAnnotationId(doj.getLong("examine_annotation.id"));

        // Fresh lists replace the defaults, and entries are added to them directly rather than
        // through addExamineCheckResultForExamine, so the overall result comes from the stored
        // checkresult and is not recomputed from the entries.
        List<ExamineCheckResultForExamine> examineCheckResultForExamineList = Lists.newArrayListWithExpectedSize(16);
        examineCheckReport.setExamineCheckResultForExamineList(examineCheckResultForExamineList);
        List<String> examineNumberList = Lists.newArrayListWithExpectedSize(16);
        examineCheckReport.setExamineNumberList(examineNumberList);
        // Each row of the "checkreportforexamine" entry collection becomes one per-examine result,
        // in collection order.
        DynamicObjectCollection dojs = doj.getDynamicObjectCollection("checkreportforexamine");
        for (DynamicObject dynamicObject : dojs) {
            ExamineCheckResultForExamine examineCheckResultForExamine = new ExamineCheckResultForExamine();
            examineCheckResultForExamine.setExamineId(dynamicObject.getLong("examine.id"));
            examineCheckResultForExamine.setExamineNumber(dynamicObject.getString("examine.number"));
            examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.getEnumByIndex(Integer.parseInt(dynamicObject.getString("checkresutdetail"))));

            // The remaining detail (examine dto, same members, differing dimensions, member-key
            // map and result items) is kept as JSON in "otherinfo" and deserialized into
            // ExamineReportOtherInfo before being copied field by field.
            ExamineReportOtherInfo examineReportOtherInfo = JsonUtils.readValue(dynamicObject.getString("otherinfo"),new TypeReference<ExamineReportOtherInfo>() {});
            examineCheckResultForExamine.setExamineDto(examineReportOtherInfo.getExamineDto());
            examineCheckResultForExamine.setSameMembers(examineReportOtherInfo.getSameMembers());
            examineCheckResultForExamine.setDiffDimensions(examineReportOtherInfo.getDiffDimensions());
            examineCheckResultForExamine.setMemberKeyUsedDimMap(examineReportOtherInfo.getMemberKeyUsedDimMap());
            examineCheckResultForExamine.setExamineCheckResultItemList(examineReportOtherInfo.getExamineCheckResultItemList());

            // Appended in step, keeping the number list index-aligned with the result list.
            examineCheckResultForExamineList.add(examineCheckResultForExamine);
            examineNumberList.add(examineCheckResultForExamine.getExamineNumber());
        }
        return examineCheckReport;
    }
}
