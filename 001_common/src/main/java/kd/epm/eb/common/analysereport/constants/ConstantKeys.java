/*
 * Holds shared constants for analysis report code: cache and field keys, a log group key, a
 * BigDecimal hundred and one named logger.
 */
package kd.epm.eb.common.analysereport.constants;

import java.math.BigDecimal;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ConstantKeys {
    public static final String function_cache_key = "function_cache_key";

    public static final String refparamdimnums_field = "refparamdimnums";
    public static final String reffunctiondimnums_field = "reffunctiondimnums";
    public static final String conditionRefDimGroupIds = "conditionRefDimGroupIds";
    public static final String LogSignGroupKey = "AnalyseExec";
    /**
     * Built from "100.00", so its scale is 2; equals() against new BigDecimal("100") is false,
     * while compareTo returns 0.
     */
    public static final BigDecimal HUNDRED = new BigDecimal("100.00");
    public static final String copy_id = "copyId";
    public static final String SettingStepInfo = "SettingStepInfo";
    public static final Log commonLog = LogFactory.getLog("AnalyzeCommonLog");
}
