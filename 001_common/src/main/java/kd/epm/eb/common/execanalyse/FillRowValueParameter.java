/*
 * Carries the inputs for filling result rows in an execution analysis: model cache helper, dataset
 * id, analysis data keyed by string, column keys, query filters, display type, main dimension and
 * member, new row indexes, unit and column settings by id. It is a plain holder with no logic.
 * Each field stays null, or 0 for unit, until its setter is called, and the getters return the
 * stored references without copying.
 */
package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 执行分析，行填充参数
 */
public class FillRowValueParameter {

    private IModelCacheHelper modelCacheHelper;
    private List<String> insertEntryKeys;
    private Map<String, Object[]> analyseDataMap;
    private List<String> colKeyList;
    private Map<String, List<String>> queryParam;
    private Map<String, String> colKeys;

    private MemberShowType showType;

    private String mainDimKey;
    private String mainMember;
    /**
     * The array is stored and returned as it is, so changes the caller makes after setting it show
     * up here too.
     */
    private int[] newEntryRows;

    private int unit;

    /**
     * Keyed by Long ids. It stays null unless setColSettingMap is called, so readers must check it
     * before a lookup.
     */
    private Map<Long, SchemeColSetting> colSettingMap;
    // 数据集
    private Long datasetId;

    /**
     * Unlike AnalyseQueryParameter, this does not load anything lazily: it returns null until
     * setModelCacheHelper is called.
     */
    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public List<String> getInsertEntryKeys() {
        return insertEntryKeys;
    }

    public void setInsertEntryKeys(List<String> insertEntryKeys) {
        this.insertEntryKeys = insertEntryKeys;
    }

    public Map<String, Object[]> getAnalyseDataMap() {
        return analyseDataMap;
    }

    public void setAnalyseDataMap(Map<String, Object[]> analyseDataMap) {
        this.analyseDataMap = analyseDataMap;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    public void setColKeyList(List<String> colKeyList) {
        this.colKeyList = colKeyList;
    }

    public Map<String, List<String>> getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(Map<String, List<String>> queryParam) {
        this.queryParam = queryParam;
    }

    public Map<String, String> getColKeys() {
        return colKeys;
    }

    public void setColKeys(Map<String, String> colKeys) {
        this.colKeys = colKeys;
    }

    public MemberShowType getShowType() {
        return showType;
    }

    public void setShowType(MemberShowType showType) {
        this.showType = showType;
    }

    public String getMainDimKey() {
        return mainDimKey;
    }

    public void setMainDimKey(String mainDimKey) {
        this.mainDimKey = mainDimKey;
    }

    public String getMainMember() {
        return mainMember;
    }

    public void setMainMember(String mainMember) {
        this.mainMember = mainMember;
    }

    public int[] getNewEntryRows() {
        return newEntryRows;
    }

    public void setNewEntryRows(int[] newEntryRows) {
        this.newEntryRows = newEntryRows;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public Map<Long, SchemeColSetting> getColSettingMap() {
        return colSettingMap;
    }

    public void setColSettingMap(Map<Long, SchemeColSetting> colSettingMap) {
        this.colSettingMap = colSettingMap;
    }

    public Long getDatasetId() {
        return this.datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }
}
