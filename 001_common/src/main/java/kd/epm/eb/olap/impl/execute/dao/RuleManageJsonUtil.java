/*
 * Thin JSON helpers over JsonUtils; getConditions2 reads a list of FormulaCondition and uses a
 * TypeReference so the element type survives erasure.
 */
package kd.epm.eb.olap.impl.execute.dao;

import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 规则执行范围等的 JSON 读写
 */
public class RuleManageJsonUtil {

    public static String writeValueAsString(Object value) {
        return JsonUtils.getJsonString(value);
    }

    /**
     * 执行范围：各维度的成员范围条件
     */
    public static List<FormulaCondition> getConditions2(String json) {
        return JsonUtils.readValue(json, new TypeReference<List<FormulaCondition>>() { });
    }
}
