/*
 * Holds the state of an execution-analysis export: the query, scheme, period range and member
 * display mode that define it, plus layout, limit and progress fields with mutable defaults. Only
 * the defining fields and scheme name travel as map values: toMapValues adds them to the query
 * parameter's map and the map constructor reads them back, so after a round trip the layout, limit
 * and progress fields restart at their defaults.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.applybill.MemberShowType;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AnalyseExportParameter {

    /**
     * 界面查询条件
     */
    private AnalyseQueryParameter queryParameter;

    /**
     * 方案名称
     */
    private String schemeName;

    /**
     * 方案维度
     */
    private SchemeDimension schemeDimension;

    /**
     * 所有方案的时间范围
     */
    private Map<String, String> periodRange;

    /**
     * 主行维度
     */
    private String mainDimKey;

    /**
     * 主行维度的下级成员
     */
    private Map<String, List<String>> detailMemberMap = new HashMap<>(16);

    /**
     * 成员展示模式
     */
    private MemberShowType showType;

    /**
     * 记录每一项数据所在的列
     */
    private Map<String, Integer> dataColMapping = new HashMap<>(16);

    /**
     * 第一行每个成员占了几列
     */
    private Map<String, Integer> firstRowMemberSum = new HashMap<>(16);

    /**
     * 行的下标
     */
    private int rowIndex = 5;

    /**
     * 根据上一层的查询条件，需要替换到下一层查询的成员条件
     */
    private List<String> toReplaceQueryMembers;

    /**
     * 第一行的维度成员
     */
    private Map<String, List<String>> firstRowMemberMap = new HashMap<>(16);

    /**
     * 是否超过限制
     */
    private boolean isOverLimit = false;

    /**
     * 提示消息
     */
    private List<String> tipMessages = new ArrayList<>(16);

    /**
     * 允许导出的最大行
     */
    private int maxExportRow = 500000;

    /**
     * 执行任务进度百分比
     */
    private int exportTaskPercent = 0;

    /**
     * 总行数
     */
    private int allRowCount = 0;

    /**
     * 是否停止
     */
    private boolean isStop = false;

    /**
     * 单页最大行数，导出任务中滑动窗口查询最大行数
     */
    private int maxWindowRow = 1000;

    public AnalyseExportParameter(AnalyseQueryParameter queryParameter, SchemeDimension schemeDimension, Map<String, String> periodRange,
                                  MemberShowType showType, String schemeName) {
        this.queryParameter = queryParameter;
        this.schemeDimension = schemeDimension;
        this.periodRange = periodRange;
        this.showType = showType;
        this.schemeName = schemeName;
    }

    /**
     * 从MapValues中转成AnalyseExportParameter对象
     */
    public AnalyseExportParameter(Map<String, Object> mapValues) {
        this.queryParameter = new AnalyseQueryParameter(mapValues);
        // Needs every key written by toMapValues; schemeDimension is decoded from the Base64 text
        // made by serializeToBase64, and periodRange is parsed from JSON into a HashMap.
        this.schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64(mapValues.get("schemeDimension").toString());
        this.schemeName = mapValues.get("schemeName").toString();
        this.showType = MemberShowType.getEnumByValue(mapValues.get("showType").toString());
        this.periodRange = SerializationUtils.fromJsonString(mapValues.get("periodRange").toString(), HashMap.class);
    }

    /**
     * 转换成MapValues
     */
    public Map<String, Object> toMapValues() {
        Map<String, Object> mapValues = this.queryParameter.toMapValues();
        mapValues.put("schemeDimension", SerializationUtils.serializeToBase64(this.schemeDimension));
        mapValues.put("schemeName", this.schemeName);
        mapValues.put("showType", this.showType.getValue());
        mapValues.put("periodRange", SerializationUtils.toJsonString(this.periodRange));
        return mapValues;
    }

    /**
     * Lombok skips a getter that is already declared, so this one applies; it caches the query's
     * first row dimension key, and a value once cached or set is not recomputed.
     */
    public String getMainDimKey() {
        if (mainDimKey == null) {
            this.mainDimKey = queryParameter.getRowDimKeys().get(0);
        }
        return mainDimKey;
    }

    /**
     * Advances the row cursor, which starts at 5 unless set otherwise.
     */
    public void increaseRowIndex() {
        this.rowIndex++;
    }

    public void addTipMessage(String tipMessage) {
        this.tipMessages.add(tipMessage);
    }
}
