/*
 * Serializable value holder for a mobile report's selectable items: column names, page dimension
 * identifiers with their member trees, allowed and default members, the ids of model, data set,
 * data type, version, organization, period and organization view, and a default unit. It has no
 * logic beyond accessors and toString. Getters hand back the stored collections themselves, so a
 * caller that modifies a returned list or map changes this object. Id fields are boxed Long, so an
 * unset id is null, and unboxing it to long throws NullPointerException.
 */
package kd.epm.eb.formplugin.report.mob;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MobMoreItemEntry implements Serializable {

    /**
     * Kept fixed so instances serialized earlier remain readable after compatible field additions;
     * changing a field's type can still make them fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private List<String> colNames;

    private List<String> pageDimNumbers;

    /**
     * Nothing ties these keys to pageDimNumbers; keeping the two consistent is up to whoever fills
     * the object.
     */
    private Map<String,String> pageDimMemberTreeModelMap;

    /**
     * Each key holds a Set, so repeated member ids collapse to one entry per key.
     */
    private Map<String,Set<Long>> pageDimMembers;

    /**
     * Holds one Long per key, unlike pageDimMembers, which holds many.
     */
    private Map<String, Long> defaultMemberMap;

    private Long modelId;

    private Long dataSetId;

    private Long dataTypeId;

    private Long versionId;

    private Long orgId;

    private Long periodId;

    private Long orgViewId;

    private String defaultUnit;

    public List<String> getColNames() {
        return colNames;
    }

    public void setColNames(List<String> colNames) {
        this.colNames = colNames;
    }

    public List<String> getPageDimNumbers() {
        return pageDimNumbers;
    }

    public void setPageDimNumbers(List<String> pageDimNumbers) {
        this.pageDimNumbers = pageDimNumbers;
    }

    public Map<String, String> getPageDimMemberTreeModelMap() {
        return pageDimMemberTreeModelMap;
    }

    public void setPageDimMemberTreeModelMap(Map<String, String> pageDimMemberTreeModelMap) {
        this.pageDimMemberTreeModelMap = pageDimMemberTreeModelMap;
    }

    public Map<String, Set<Long>> getPageDimMembers() {
        return pageDimMembers;
    }

    public void setPageDimMembers(Map<String, Set<Long>> pageDimMembers) {
        this.pageDimMembers = pageDimMembers;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public String getDefaultUnit() {
        return defaultUnit;
    }

    public void setDefaultUnit(String defaultUnit) {
        this.defaultUnit = defaultUnit;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public Map<String, Long> getDefaultMemberMap() {
        return defaultMemberMap;
    }

    public void setDefaultMemberMap(Map<String, Long> defaultMemberMap) {
        this.defaultMemberMap = defaultMemberMap;
    }

    /**
     * Lists every field by hand, so a newly added field shows up in logs only if it is appended
     * here too.
     */
    @Override
    public String toString() {
        return "MobMoreItemEntry{" +
                "colNames=" + colNames +
                ", pageDimNumbers=" + pageDimNumbers +
                ", pageDimMemberTreeModelMap=" +
                pageDimMemberTreeModelMap +
                ", pageDimMembers=" + pageDimMembers +
                ", defaultMemberMap=" + defaultMemberMap +
                ", modelId=" + modelId +
                ", dataSetId=" + dataSetId +
                ", dataTypeId=" + dataTypeId +
                ", versionId=" + versionId +
                ", orgId=" + orgId +
                ", periodId=" + periodId +
                ", orgViewId=" + orgViewId +
                ", defaultUnit='" + defaultUnit + '\'' +
                '}';
    }
}
