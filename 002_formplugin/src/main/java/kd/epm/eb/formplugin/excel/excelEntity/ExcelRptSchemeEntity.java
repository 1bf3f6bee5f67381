/*
 * Plain holder for a reporting scheme as exchanged with the Excel side. It has only getters and
 * setters, and every field starts null until set.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

import java.util.Date;

/**
 * Excel 端的编报方案
 */
public class ExcelRptSchemeEntity {

    private Long modelId;
    private Long id;
    private String number;
    private String name;
    /**
     * java.util.Date is mutable, and the setter and getter pass the same reference, so later
     * changes to that Date object show through.
     */
    private Date modifyTime;
    /**
     * The org view and the business range are kept as ids only, with no names or numbers.
     */
    private Long orgviewId;
    private Long bizRangeId;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Long getOrgviewId() {
        return orgviewId;
    }

    public void setOrgviewId(Long orgviewId) {
        this.orgviewId = orgviewId;
    }

    public Long getBizRangeId() {
        return bizRangeId;
    }

    public void setBizRangeId(Long bizRangeId) {
        this.bizRangeId = bizRangeId;
    }
}
