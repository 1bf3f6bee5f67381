/*
 * Read-only snapshot of one report process row, built only through the factory method from a query
 * row. There are no setters, so a variant starts from a copy. clone gives a shallow copy, which is
 * enough because every field is an immutable Long or String.
 */
package kd.epm.eb.common.reportprocess.entity.domain;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报表实例（eb_reportprocess）：模板、组织、状态、所在审批单、提交组织
 */
public class ReportProcess implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long templateId;
    private Long entityId;
    private String status;
    private Long approveBillId;
    private Long submitEntity;
    /**
     * Filled from the submitusername alias, which the service query derives from the submitter's
     * name.
     */
    private String submitUserName;

    /** 由 eb_reportprocess 的行（字段 id, template, entity, status, approvebill, submitentity, submitusername）构造 */
    public static ReportProcess of(DynamicObject row) {
        ReportProcess process = new ReportProcess();
        process.id = row.getLong("id");
        process.templateId = row.getLong("template");
        process.entityId = row.getLong("entity");
        process.status = row.getString("status");
        process.approveBillId = row.getLong("approvebill");
        process.submitEntity = row.getLong("submitentity");
        process.submitUserName = row.getString("submitusername");
        return process;
    }

    public Long getId() {
        return id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public String getStatus() {
        return status;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public Long getSubmitEntity() {
        return submitEntity;
    }

    public String getSubmitUserName() {
        return submitUserName;
    }

    @Override
    public ReportProcess clone() throws CloneNotSupportedException {
        // The cast holds because Object.clone returns the runtime class. Implementing Cloneable
        // keeps super.clone from throwing.
        return (ReportProcess) super.clone();
    }
}
