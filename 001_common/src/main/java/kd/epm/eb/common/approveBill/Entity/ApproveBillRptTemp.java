/*
 * Serializable bean for one report submitted for approval. It holds the report, template,
 * organisation, task list, approval bill and subtask ids, as well as the template name, report
 * type and status. Every field is a boxed type or a string and starts as null, with plain getters
 * and setters.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;

/**
 * 提交审批的一张报表：报表实例、模板、组织、状态及所在审批单
 */
public class ApproveBillRptTemp implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long rptId;
    private Long tempId;
    private String tempName;
    private String rptType;
    private Long orgId;
    private String status;
    private Long taskListId;
    private Long approveBillId;
    private Long subTaskId;

    public Long getRptId() {
        return rptId;
    }

    public void setRptId(Long rptId) {
        this.rptId = rptId;
    }

    /**
     * ApproveBillCommon.getTempIds reads this value from each instance to build its joined,
     * de-duplicated template id string.
     */
    public Long getTempId() {
        return tempId;
    }

    public void setTempId(Long tempId) {
        this.tempId = tempId;
    }

    public String getTempName() {
        return tempName;
    }

    public void setTempName(String tempName) {
        this.tempName = tempName;
    }

    public String getRptType() {
        return rptType;
    }

    public void setRptType(String rptType) {
        this.rptType = rptType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getTaskListId() {
        return taskListId;
    }

    public void setTaskListId(Long taskListId) {
        this.taskListId = taskListId;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }
}
