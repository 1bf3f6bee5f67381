/*
 * Shared string keys and numeric row limits for execution analysis, plus the list of column types
 * held in canClickRows. The string keys name stored values and controls, as their own comments
 * describe.
 */
package kd.epm.eb.common.execanalyse;

import java.util.Arrays;
import java.util.List;

public class ExecAnalyseConstant {

    public static final String Special_Member_Map = "specialMemberMap";
    //名称差异映射map
    public static final String Replace_Name_Map = "replaceNameMap";

    public static final String ENTITY_KEY = "entryentity1";


    /**
     * These limits are plain ints. The per-page value of 10000 equals the default maxQueryData in
     * AnalyseQueryParameter, but neither refers to the other, so changing one leaves the other as
     * it is.
     */
    public static final int maxShowRow = 10000; // 单页查询数
    public static final int threadExecute = 5000;//分批查询的执行数
    public static final int maxShowEntry = 7000000;
    public static final int maxExportRow = 500000; // 单表原始导出最大行数  50w
    public static final int maxWindowRow = 1000;   // 窗口最大行数

    public static final String BASE_QUERY_PARAM = "baseQueryParam";
    public static final String MAX_MONTH_MAP = "maxMonthMap";
    public static final String INIT_QUERY_PARAM = "initQueryParam";
    public static final String CUR_QUERY_PARAM = "curQueryParam";
    public static final String AMOUNT_PERIODS = "amountPeriods";
    public static final String AMOUNT_RANGE = "amountRange";
    /**
     * This is the same word as AMOUNT_RANGE but all lower case. String comparison is
     * case-sensitive, so the two are separate keys.
     */
    public static final String AMOUNT_RANGE_LOW = "amountrange";
    public static final String NEED_TOTAL = "needTotal";
    public static final String PERIOD_RANGE = "periodRange";
    public static final String PERIOD_PRE = "range_pre";
    public static final String PERIOD_AFTER = "range_after";
    public static final String ENTITY_PREFIX = "entryentity_";
    public static final String PANEL_PREFIX = "panel_";
    public static final String DIM_KEY_MAP = "dimKeyMap";
    public static final String COL_KEY_MAP = "curColKeyMap";
    public static final String IS_LOAD_SCHEME = "loadScheme";
    //右上角过滤
    public static final String FILTER_AP_KEY = "reportfilterap";
    //查询条件面板
    public static final String QUERY_PANEL_KEY = "querypanel";
    public static final String TOTAL_PANEL_KEY = "totalpanel";
    //是否方案过滤回调
    public static final String SCHEME_FILTER_TAG = "schemefilter_tag";
    //存储列过滤变更
    public static final String COL_MEMBER_CHANGE = "colMembers_change";
    //存储列过滤初始值
    public static final String COL_MEMBER = "colMembers";
    //存储当前最小期间格式的科目成员
    public static final String MIN_PERIOD_MEMBER = "minPeriodMember";
    //存储合计变更
    public static final String NEED_TOTAL_CHANGE = "needTotal_change";
    //是否是重新加载按钮
    public static final String IS_RESET = "isReset";
    public static final String SPLIT_QUERY = "splitquery";


    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException. set does work, and because the field is shared, a set would
     * change it for every user.
     */
    public final static List<AnalysePreColType> canClickRows = Arrays.asList(AnalysePreColType.OCCUPY,AnalysePreColType.EXECUTE,
            AnalysePreColType.ACTUAL,AnalysePreColType.BUD_OCCUPY);
}
