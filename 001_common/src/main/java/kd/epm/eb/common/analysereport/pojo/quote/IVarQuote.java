/*
 * Implementers record what they reference into the shared VarQuoteInfo collector.
 */
package kd.epm.eb.common.analysereport.pojo.quote;

/**
 * 变量引用：收集变量设置中引用的成员、视图、维度组合和判断条件
 */
public interface IVarQuote {

    void selectQuote(VarQuoteInfo quoteInfo);
}
