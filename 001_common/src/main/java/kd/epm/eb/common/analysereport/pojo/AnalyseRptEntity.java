/*
 * Serializable holder for a report template that an analysis report references. It carries the
 * query file id, report number, report name, model id and a save status flag, and has no logic
 * beyond accessors and toString.
 */
package kd.epm.eb.common.analysereport.pojo;

import java.io.Serializable;

import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;

/**
 * @Description: 获取AR引用的模板信息
 */
public class AnalyseRptEntity implements Serializable {

    private static final long serialVersionUID = 1179687674668133376L;

    /**
     * This field and the next three have package access, so classes in the same package can read
     * or change them without using the accessors.
     */
    AnalyseReportTemplate rptTemp;   //报表模板

    Long fileId;  //查询文件id

    String rptNumber;      //报表编码

    String rptName;        //报表名称

    private Long modelId;//报表模型id

    /**
     * Starts false and changes only through setStatus.
     */
    private boolean status = false;   //存储状态

    public AnalyseReportTemplate getRptTemp() {
        return rptTemp;
    }

    public void setRptTemp(AnalyseReportTemplate rptTemp) {
        this.rptTemp = rptTemp;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getRptNumber() {
        return rptNumber;
    }

    public void setRptNumber(String rptNumber) {
        this.rptNumber = rptNumber;
    }

    public String getRptName() {
        return rptName;
    }

    public void setRptName(String rptName) {
        this.rptName = rptName;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * The output is labelled AnalyseWebOfficeEntity and lists rptTemp, fileId, rptNumber, rptName
     * and status, but not modelId.
     */
    @Override
    public String toString() {
        return "AnalyseWebOfficeEntity{" +
                "rptTemp=" + rptTemp +
                ", fileId=" + fileId +
                ", rptNumber='" + rptNumber + '\'' +
                ", rptName='" + rptName + '\'' +
                ", status=" + status +
                '}';
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
