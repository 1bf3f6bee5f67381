/*
 * Holds the state of one execution-analysis query: model, dataset and scheme ids, query filters,
 * row, page and column dimension keys, paging position and split ranges. toMapValues and the Map
 * constructor turn part of this state into string values and back, with collections carried as
 * JSON text. The model cache helper and the dimension list are loaded on first use from modelId
 * and datasetId and then kept. Split-query progress lives in curRangeCount, curQueryDataCount and
 * needSplit. Callers fill dimMembers and balanceMemberList in place.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * 执行分析，查询参数
 */
public class AnalyseQueryParameter {

    private Long modelId;
    private Long bizModelId;
    private Long datasetId;
    private Long schemeId;
    private Map<String, List<String>> queryParam;
    private IModelCacheHelper modelCacheHelper;
    private List<String> rowDimKeys;
    private List<String> rowDimControlKeys;
    private List<String> pageDimKeys;
    private String colDimKey;
    private Map<String, String> colKeys;
    private String nextPageStartRow;
    private String[] nextPageStartRowMembers;

    private Set<String> amountPeriods;
    private Map<String, String> maxMonthMap;

    /**
     * There is no setter; getDimMembers hands out this same map, so callers fill it in place and
     * every holder of the reference sees the changes.
     */
    private final Map<String, String> dimMembers = new HashMap<>(16);

    private AnalyseColTypeGroup analyseColTypeGroup;

    private int maxQueryData = 10000;

    private String[] dimensionList;
    private List<String> controlDimensions;
    private List<String> colKeyList;

    // 拆分因子
    private List<SplitDimRange> splitDimRanges;
    // 当前拆分维度
    private int curRangeCount = 0;
    /**
     * Starts at -1 and changes only through setCurQueryDataCount. curRangeCount starts at 0 and
     * changes through setCurRangeCount, or by one step for each increaseRangeCount call.
     */
    private int curQueryDataCount = -1;

    /**
     * This list only grows: addBalanceMember appends, and getBalanceMemberList returns this same
     * list, not a copy.
     */
    private final List<Map<String, String>> balanceMemberList = new ArrayList<>(16);

    private boolean showEmpty = false;
    private boolean sign = false;

    private int pageIndex = 1;

    // 是否拆分查询
    private boolean needSplit = true;

    /**
     * Fields not passed here keep their defaults: pageIndex 1, needSplit true, sign false and
     * maxQueryData 10000. showEmpty has no setter, so it is fixed from here on.
     */
    public AnalyseQueryParameter(Long modelId,Long datasetId,boolean showEmpty) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.showEmpty = showEmpty;
    }

    /**
     * Passes the ids and showEmpty to the three-argument constructor, then stores the given set,
     * map and list as they are, without copying.
     */
    public AnalyseQueryParameter(Long modelId,Long datasetId,Set<String> amountPeriods,Map<String, String> maxMonthMap,List<String> rowDimKeys, int pageIndex,boolean showEmpty){
        this(modelId, datasetId,showEmpty);
        this.amountPeriods = amountPeriods;
        this.maxMonthMap = maxMonthMap;
        this.pageIndex = pageIndex;
        this.rowDimKeys = rowDimKeys;
    }

    /**
     * Rebuilds a parameter from the map made by toMapValues. Every key read here except needSplit
     * must be present, because toString is called on its value. Ids go through
     * ConvertUtils.toLong, and collections are parsed from JSON into HashSet, HashMap or
     * ArrayList. Fields outside these nine keys, such as showEmpty, rowDimKeys and pageIndex, keep
     * their defaults.
     */
    public AnalyseQueryParameter(Map<String, Object> mapValues){
        this.modelId = ConvertUtils.toLong(mapValues.get("modelId"));
        this.datasetId = ConvertUtils.toLong(mapValues.get("datasetId"));
        this.schemeId  = ConvertUtils.toLong(mapValues.get("schemeId"));
        this.needSplit = Convert.toBool(mapValues.get("needSplit"),true);
        this.amountPeriods = SerializationUtils.fromJsonString(mapValues.get("amountPeriods").toString(), HashSet.class);
        this.maxMonthMap = SerializationUtils.fromJsonString(mapValues.get("maxMonthMap").toString(),HashMap.class);
        this.queryParam = SerializationUtils.fromJsonString(mapValues.get("queryParam").toString(),HashMap.class);
        this.colKeys = SerializationUtils.fromJsonString(mapValues.get("colKeys").toString(),HashMap.class);
        this.colKeyList = SerializationUtils.fromJsonString(mapValues.get("colKeyList").toString(),ArrayList.class);
    }

    /**
     * Writes nine entries, all as strings: ids through toString, collections as JSON, and
     * needSplit as "true" or "false". modelId, datasetId and schemeId must be non-null here. The
     * key set matches what the Map constructor reads, so a round trip keeps just these fields.
     */
    public Map<String, Object> toMapValues(){
        Map<String, Object> mapValues = new HashMap<>(16);
        mapValues.put("modelId", this.modelId.toString());
        mapValues.put("datasetId", this.datasetId.toString());
        mapValues.put("amountPeriods",SerializationUtils.toJsonString(this.amountPeriods));
        mapValues.put("maxMonthMap",SerializationUtils.toJsonString(this.maxMonthMap));
        mapValues.put("queryParam",SerializationUtils.toJsonString(this.queryParam));
        mapValues.put("schemeId",this.schemeId.toString());
        mapValues.put("colKeys",SerializationUtils.toJsonString(this.colKeys));
        mapValues.put("colKeyList",SerializationUtils.toJsonString(this.colKeyList));
        mapValues.put("needSplit",String.valueOf(this.needSplit));
        return mapValues;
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

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Map<String, List<String>> getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(Map<String, List<String>> queryParam) {
        this.queryParam = queryParam;
    }

    /**
     * Loads the helper from ModelCacheContext on the first call, using the model id at that
     * moment. A later setModelId does not replace a helper that is already loaded; only
     * setModelCacheHelper does.
     */
    public IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public List<String> getRowDimKeys() {
        return rowDimKeys;
    }

    public void setRowDimKeys(List<String> rowDimKeys) {
        this.rowDimKeys = rowDimKeys;
    }

    public List<String> getRowDimControlKeys() {
        return rowDimControlKeys;
    }

    public void setRowDimControlKeys(List<String> rowDimControlKeys) {
        this.rowDimControlKeys = rowDimControlKeys;
    }

    public List<String> getPageDimKeys() {
        return pageDimKeys;
    }

    public void setPageDimKeys(List<String> pageDimKeys) {
        this.pageDimKeys = pageDimKeys;
    }

    public String getColDimKey() {
        return colDimKey;
    }

    public void setColDimKey(String colDimKey) {
        this.colDimKey = colDimKey;
    }

    public Map<String, String> getColKeys() {
        return colKeys;
    }

    public void setColKeys(Map<String, String> colKeys) {
        this.colKeys = colKeys;
    }

    public String getNextPageStartRow() {
        return nextPageStartRow;
    }

    public void setNextPageStartRow(String nextPageStartRow) {
        this.nextPageStartRow = nextPageStartRow;
        this.nextPageStartRowMembers = null;
    }

    public Set<String> getAmountPeriods() {
        return amountPeriods;
    }

    public void setAmountPeriods(Set<String> amountPeriods) {
        this.amountPeriods = amountPeriods;
    }

    public Map<String, String> getMaxMonthMap() {
        return maxMonthMap;
    }

    public void setMaxMonthMap(Map<String, String> maxMonthMap) {
        this.maxMonthMap = maxMonthMap;
    }

    public int getMaxQueryData() {
        return maxQueryData;
    }

    public void setMaxQueryData(int maxQueryData) {
        this.maxQueryData = maxQueryData;
    }

    public Map<String, String> getDimMembers() {
        return dimMembers;
    }

    public AnalyseColTypeGroup getAnalyseColTypeGroup() {
        return analyseColTypeGroup;
    }

    public void setAnalyseColTypeGroup(AnalyseColTypeGroup analyseColTypeGroup) {
        this.analyseColTypeGroup = analyseColTypeGroup;
    }

    public String[] getDimensionList(){
        if(dimensionList == null){
            // Resolves the helper through getModelCacheHelper, so it is loaded from the model id
            // when not yet set. The result is cached and not refreshed if datasetId changes later.
            dimensionList = getModelCacheHelper().getDimensionNums(datasetId);
        }
        return dimensionList;
    }

    /**
     * Setting a value skips the lookup in getDimensionList. Passing null makes the next get load
     * the list again from the model cache helper.
     */
    public void setDimensionList(String[] dimensionList){
        this.dimensionList = dimensionList;
    }

    public List<String> getControlDimensions() {
        return controlDimensions;
    }

    public void setControlDimensions(List<String> controlDimensions) {
        this.controlDimensions = controlDimensions;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    public void setColKeyList(List<String> colKeyList) {
        this.colKeyList = colKeyList;
    }

    public List<SplitDimRange> getSplitDimRanges() {
        return splitDimRanges;
    }

    public void setSplitDimRanges(List<SplitDimRange> splitDimRanges) {
        this.splitDimRanges = splitDimRanges;
    }

    public int getCurRangeCount() {
        return curRangeCount;
    }

    public void setCurRangeCount(int curRangeCount) {
        this.curRangeCount = curRangeCount;
    }

    /**
     * Does not check the count against the size of splitDimRanges; that comparison is left to the
     * caller.
     */
    public void increaseRangeCount() {
        this.curRangeCount++;
    }

    public int getCurQueryDataCount() {
        return curQueryDataCount;
    }

    public void setCurQueryDataCount(int curQueryDataCount) {
        this.curQueryDataCount = curQueryDataCount;
    }

    public List<Map<String, String>> getBalanceMemberList() {
        return balanceMemberList;
    }

    public void addBalanceMember(Map<String, String> balanceMember ) {
        balanceMemberList.add(balanceMember);
    }

    /**
     * Set only by the constructors, and false when the object is built from a map.
     */
    public boolean isShowEmpty() {
        return showEmpty;
    }

    public boolean isSign() {
        return sign;
    }

    public void setSign(boolean sign) {
        this.sign = sign;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public boolean isNeedSplit() {
        return needSplit;
    }

    public void setNeedSplit(boolean needSplit) {
        this.needSplit = needSplit;
    }

    public String[] getNextPageStartRowMembers() {
        // Splits once on "!" and caches the result. A later setNextPageStartRow clears the cache,
        // so the members follow the new start row. For example, "a!b!c" gives three members.
        if(nextPageStartRowMembers == null && nextPageStartRow != null){
            // split takes a regex, but "!" has no special meaning there. Trailing empty parts are
            // dropped, so "a!b!" gives two members.
            nextPageStartRowMembers = nextPageStartRow.split("!");
        }
        return nextPageStartRowMembers;

    }
}
