/*
 * Mutable bean for one batch data-fetch rule scheme. It holds the scheme's identity (id, number
 * and name), the model, business model and data set it belongs to, and its rows. Each row carries
 * member numbers per dimension. The row list is stored and returned as the same reference.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

/**
 * 批量取数规则方案
 */
public class RuleBatchPlanPojo {

    /**
     * 方案ID，未保存时为空
     */
    private Long idLong;

    private String numberString;

    private String nameString;

    /**
     * The model, business model and data set ids are boxed Longs and stay null until set.
     */
    private Long modelIdLong;

    private Long businessModelIdLong;

    private Long datasetIdLong;

    private List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList;

    public Long getIdLong() {
        return idLong;
    }

    public void setIdLong(Long idLong) {
        this.idLong = idLong;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }

    public Long getDatasetIdLong() {
        return datasetIdLong;
    }

    public void setDatasetIdLong(Long datasetIdLong) {
        this.datasetIdLong = datasetIdLong;
    }

    public List<RuleBatchPlanRowPojo> getRuleBatchPlanRowPojoList() {
        return ruleBatchPlanRowPojoList;
    }

    public void setRuleBatchPlanRowPojoList(List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList) {
        this.ruleBatchPlanRowPojoList = ruleBatchPlanRowPojoList;
    }
}
