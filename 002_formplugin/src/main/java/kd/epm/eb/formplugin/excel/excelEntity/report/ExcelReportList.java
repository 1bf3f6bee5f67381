/*
 * Data holder for one report entry in the Excel-side report catalog. The base info covers
 * template, category, organization and process; the other info covers status and submission. Both
 * parts are nested static classes with only getters and setters. The caller creates them and
 * attaches them through setBaseInfo and setOtherInfo. Nothing is filled in on construction, so
 * both parts and every wrapper field start null, and readers must allow for that.
 */
package kd.epm.eb.formplugin.excel.excelEntity.report;

/**
 * Excel 端报表目录中的一张报表
 */
public class ExcelReportList {

    /**
     * Null until setBaseInfo is called; the setter stores the given object itself, so later
     * changes to it show through here.
     */
    private ExcelReportBaseInfo baseInfo;
    /**
     * Null until setOtherInfo is called; it is stored by reference like baseInfo.
     */
    private ExcelReportOtherInfo otherInfo;

    public ExcelReportBaseInfo getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(ExcelReportBaseInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    public ExcelReportOtherInfo getOtherInfo() {
        return otherInfo;
    }

    public void setOtherInfo(ExcelReportOtherInfo otherInfo) {
        this.otherInfo = otherInfo;
    }

    /**
     * 报表基本信息：模板、模板分类（templateType 为分类 id）、报表实例、组织
     */
    public static class ExcelReportBaseInfo {

        /**
         * Each id field is a Long wrapper, so an unknown id stays null rather than reading as 0.
         */
        private Long modelId;
        private Long templateId;
        private String templateName;
        private String templateNumber;
        private Long templateType;
        /**
         * These hold the name and number that go with the category id in templateType; the setters
         * do not keep the three in step, so a caller changing one must set the others.
         */
        private String templateTypeName;
        private String templateTypeNumber;
        private Long parentId;
        /**
         * The two process ids are separate fields set independently; nothing here ties one to the
         * other.
         */
        private Long processId;
        private Long taskProcessId;
        private Long orgId;
        private Long orgViewId;
        /**
         * Process type and report type are free strings; no values are checked here.
         */
        private String processType;
        private String reportType;
        /**
         * Unlike the wrapper fields, this is a primitive int, so an unset data unit reads as 0 and
         * cannot express absence.
         */
        private int dataUnit;

        public Long getModelId() {
            return modelId;
        }

        public void setModelId(Long modelId) {
            this.modelId = modelId;
        }

        public Long getTemplateId() {
            return templateId;
        }

        public void setTemplateId(Long templateId) {
            this.templateId = templateId;
        }

        public String getTemplateName() {
            return templateName;
        }

        public void setTemplateName(String templateName) {
            this.templateName = templateName;
        }

        public String getTemplateNumber() {
            return templateNumber;
        }

        public void setTemplateNumber(String templateNumber) {
            this.templateNumber = templateNumber;
        }

        public Long getTemplateType() {
            return templateType;
        }

        public void setTemplateType(Long templateType) {
            this.templateType = templateType;
        }

        public String getTemplateTypeName() {
            return templateTypeName;
        }

        public void setTemplateTypeName(String templateTypeName) {
            this.templateTypeName = templateTypeName;
        }

        public String getTemplateTypeNumber() {
            return templateTypeNumber;
        }

        public void setTemplateTypeNumber(String templateTypeNumber) {
            this.templateTypeNumber = templateTypeNumber;
        }

        public Long getParentId() {
            return parentId;
        }

        public void setParentId(Long parentId) {
            this.parentId = parentId;
        }

        public Long getProcessId() {
            return processId;
        }

        public void setProcessId(Long processId) {
            this.processId = processId;
        }

        public Long getTaskProcessId() {
            return taskProcessId;
        }

        public void setTaskProcessId(Long taskProcessId) {
            this.taskProcessId = taskProcessId;
        }

        public Long getOrgId() {
            return orgId;
        }

        public void setOrgId(Long orgId) {
            this.orgId = orgId;
        }

        public Long getOrgViewId() {
            return orgViewId;
        }

        public void setOrgViewId(Long orgViewId) {
            this.orgViewId = orgViewId;
        }

        public String getProcessType() {
            return processType;
        }

        public void setProcessType(String processType) {
            this.processType = processType;
        }

        public String getReportType() {
            return reportType;
        }

        public void setReportType(String reportType) {
            this.reportType = reportType;
        }

        public int getDataUnit() {
            return dataUnit;
        }

        public void setDataUnit(int dataUnit) {
            this.dataUnit = dataUnit;
        }
    }

    /**
     * 报表状态及提交组织、提交人
     */
    public static class ExcelReportOtherInfo {

        /**
         * Report status is a plain string and is not checked against any set of values here.
         */
        private String reportStatus;
        /**
         * The submitting organization is kept as id, number and name side by side. The setters do
         * not keep them consistent, so whoever fills one should fill all three.
         */
        private Long submitOrgId;
        private String submitOrgNumber;
        private String submitOrgName;
        /**
         * The submitter is a plain string; its content is whatever the caller stores.
         */
        private String submitor;

        public String getReportStatus() {
            return reportStatus;
        }

        public void setReportStatus(String reportStatus) {
            this.reportStatus = reportStatus;
        }

        public Long getSubmitOrgId() {
            return submitOrgId;
        }

        public void setSubmitOrgId(Long submitOrgId) {
            this.submitOrgId = submitOrgId;
        }

        public String getSubmitOrgNumber() {
            return submitOrgNumber;
        }

        public void setSubmitOrgNumber(String submitOrgNumber) {
            this.submitOrgNumber = submitOrgNumber;
        }

        public String getSubmitOrgName() {
            return submitOrgName;
        }

        public void setSubmitOrgName(String submitOrgName) {
            this.submitOrgName = submitOrgName;
        }

        public String getSubmitor() {
            return submitor;
        }

        public void setSubmitor(String submitor) {
            this.submitor = submitor;
        }
    }
}
