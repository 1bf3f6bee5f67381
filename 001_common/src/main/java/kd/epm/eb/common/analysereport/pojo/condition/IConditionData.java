/*
 * Marker type for condition data that reports its referenced variables.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

import kd.epm.eb.common.analysereport.pojo.quote.IVarQuote;

public interface IConditionData extends IVarQuote {
}
