/*
 * Carries the parameters of one report export, filled through setters and read back through
 * getters without validation. Equality covers all seven fields, and a null equals a null. Two
 * requests built from the same values are therefore equal and land on the same hash-set entry or
 * map key.
 */
package kd.epm.eb.spread.report.excel.entity.request;

import java.util.Objects;

import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

/**
 * 一张报表的导出请求：体系、模板、组织（按组织导出时连同范围）、文件名及发起的表单；按值比较，用于判断重复提交
 */
public class ReportExportDataRequest {

    private Long modelId;
    private Long templateId;
    private Long entityId;
    /**
     * Boxed, so it may stay null; two requests whose range is null still compare equal on this
     * field.
     */
    private Integer exportByOrgRange;
    private String fileName;
    private String formId;
    private ReportExportTypeEnum exportTypeEnum;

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

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    /** 按组织导出的组织范围（RangeEnum 的值） */
    public Integer getExportByOrgRange() {
        return exportByOrgRange;
    }

    public void setExportByOrgRange(Integer exportByOrgRange) {
        this.exportByOrgRange = exportByOrgRange;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public ReportExportTypeEnum getExportTypeEnum() {
        return exportTypeEnum;
    }

    public void setExportTypeEnum(ReportExportTypeEnum exportTypeEnum) {
        this.exportTypeEnum = exportTypeEnum;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReportExportDataRequest)) {
            return false;
        }
        ReportExportDataRequest r = (ReportExportDataRequest) o;
        // Enum constants are singletons, so == compares the export type exactly, including when
        // both types are null.
        return Objects.equals(modelId, r.modelId) && Objects.equals(templateId, r.templateId) && Objects.equals(entityId, r.entityId)
                && Objects.equals(exportByOrgRange, r.exportByOrgRange) && Objects.equals(fileName, r.fileName)
                && Objects.equals(formId, r.formId) && exportTypeEnum == r.exportTypeEnum;
    }

    @Override
    public int hashCode() {
        // Hashing the enum's name instead of the constant keeps the hash the same across JVM runs,
        // because an enum's own hashCode is identity-based. Equal constants share a name, so the
        // hash still agrees with equals.
        return Objects.hash(modelId, templateId, entityId, exportByOrgRange, fileName, formId,
                exportTypeEnum == null ? null : exportTypeEnum.name());
    }
}
