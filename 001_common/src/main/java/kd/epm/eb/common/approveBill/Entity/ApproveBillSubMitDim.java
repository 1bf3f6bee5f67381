/*
 * Serializable bean that carries the dimensions of one approval submission. Template ids travel as
 * one string. Organisation, data type, version and period each have both an id field and a number
 * field. The setters are independent, so nothing keeps an id and its number in agreement, and the
 * caller must set both. No field has a default other than null.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;

/**
 * 提交审批的维度：模板、模型、业务模型、组织（按组织提交时为 2）、视图、数据类型、版本、期间
 */
public class ApproveBillSubMitDim implements Serializable {

    /**
     * A fixed serial version for serialized instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A single string of template ids, in the same shape that ApproveBillCommon.getTempIds builds
     * by joining with commas.
     */
    private String tempIds;
    private Long modelId;
    private Long bizModelId;
    private Long orgId;
    private String orgNumber;
    /**
     * commitType and selectOrg are free strings, and no value is checked here.
     */
    private String commitType;
    private String selectOrg;
    private Long viewId;
    /**
     * The data type's id and number are stored separately, so setting one leaves the other as it
     * was.
     */
    private Long dataTypeId;
    private String dataTypeNumber;
    private Long versionId;
    private String versionNumber;
    /**
     * The year period uses the same id-and-number pairing as the version and the data type.
     */
    private Long yearPeriodId;
    private String yearPeriodNumber;

    public String getTempIds() {
        return tempIds;
    }

    public void setTempIds(String tempIds) {
        this.tempIds = tempIds;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getCommitType() {
        return commitType;
    }

    public void setCommitType(String commitType) {
        this.commitType = commitType;
    }

    public String getSelectOrg() {
        return selectOrg;
    }

    public void setSelectOrg(String selectOrg) {
        this.selectOrg = selectOrg;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public String getDataTypeNumber() {
        return dataTypeNumber;
    }

    public void setDataTypeNumber(String dataTypeNumber) {
        this.dataTypeNumber = dataTypeNumber;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public Long getYearPeriodId() {
        return yearPeriodId;
    }

    public void setYearPeriodId(Long yearPeriodId) {
        this.yearPeriodId = yearPeriodId;
    }

    public String getYearPeriodNumber() {
        return yearPeriodNumber;
    }

    public void setYearPeriodNumber(String yearPeriodNumber) {
        this.yearPeriodNumber = yearPeriodNumber;
    }
}
