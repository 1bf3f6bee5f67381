/*
 * Answers whether an eb_dimensionvariable record exists with the given code under a dimension of
 * the given code; the filter holds these two codes and no model.
 */
package kd.epm.eb.common.var;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度变量判断
 */
public class TemplateVarCommonUtil {

    /**
     * 编码是否为该维度的变量（eb_dimensionvariable）
     */
    public static boolean checkIsVar(String number, String dimNumber) {
        QFilter filter = new QFilter("number", "=", number);
        filter.and("dimension.number", "=", dimNumber);
        return QueryServiceHelper.exists("eb_dimensionvariable", filter.toArray());
    }
}
