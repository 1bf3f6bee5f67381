/*
 * Resolves dimension variables to member codes. Variable values are read from rule variables, a
 * report scheme or a task list into nested maps keyed by dimension code and then variable code.
 * The getRealDimByVar overloads look a variable up in these maps and return either all its members
 * or a single one.
 */
package kd.epm.eb.common.var;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;

/**
 * 变量取值
 */
public class ReportVarUtil {

    /**
     * 变量的成员编码：先取变量值 varValues（维度 -> 变量编码 -> 成员编码），没有时取变量赋值行 varList（number 为变量编码，value 为成员编码）
     *
     * @throws KDBizException 变量没有值时，消息为 errMsg
     */
    public static Set<String> getRealDimByVar(Long modelId, String var, String dimNumber,
                                              Map<String, Map<String, Set<String>>> varValues,
                                              String errMsg, DynamicObjectCollection varList) {
        // Insertion order is kept and duplicates collapse, so two varList rows that both give
        // member A yield just {A}.
        Set<String> numbers = new LinkedHashSet<>(16);
        Map<String, Set<String>> dimValues = varValues == null ? null : varValues.get(dimNumber);
        // varList is read only when varValues has no entry for this variable in this dimension;
        // the two sources are never merged.
        if (dimValues != null && dimValues.get(var) != null) {
            numbers.addAll(dimValues.get(var));
        } else if (varList != null) {
            for (DynamicObject row : varList) {
                if (var.equals(row.getString("number"))) {
                    numbers.add(row.getString("value"));
                }
            }
        }
        // An empty result, including the case where neither source is given, fails with the
        // caller's message instead of returning an empty set.
        if (numbers.isEmpty()) {
            throw new KDBizException(errMsg);
        }
        return numbers;
    }

    /**
     * 同上，只取变量值 varValues
     */
    public static Set<String> getRealDimByVar(Long modelId, String var, String dimNumber,
                                              Map<String, Map<String, Set<String>>> varValues, String errMsg) {
        return getRealDimByVar(modelId, var, dimNumber, varValues, errMsg, null);
    }

    /**
     * 规则变量赋值（eb_rule_varible 的 varentry：variable 及 membnumber，一个变量可有多个成员）：
     * 维度 -> 变量编码 -> 成员编码；没有赋值时为 null。processType 为取值的流程（ProcessTypeEnum 的 index）
     */
    public static Map<String, Map<String, Set<String>>> getVarValuesByRule(String processType, Long modelId) {
        Map<String, Map<String, Set<String>>> values = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_rule_varible", "varentry.variable.dimension.number dim,"
                + "varentry.variable.number var,varentry.membnumber member", new QFilter("model", "=", modelId).toArray())) {
            // Rows without a variable code are skipped, and each remaining row adds its member to
            // the set, so a variable assigned twice gets both members.
            if (row.getString("var") != null) {
                values.computeIfAbsent(row.getString("dim"), k -> new HashMap<>(16))
                        .computeIfAbsent(row.getString("var"), k -> new LinkedHashSet<>(4)).add(row.getString("member"));
            }
        }
        // A null result, not an empty map, means the model has no rule variable values.
        return values.isEmpty() ? null : values;
    }

    /**
     * 变量对应的成员编码；number 不是 varValues 中该维度的变量时原样返回
     */
    public static String getRealDimByVar(Long modelId, String number, String dimNumber, Map<String, Map<String, String>> varValues) {
        Map<String, String> dimValues = varValues == null ? null : varValues.get(dimNumber);
        String value = dimValues == null ? null : dimValues.get(number);
        // With varValues {Entity={V1=E01}}, number V1 in dimension Entity gives E01, while E02 is
        // returned unchanged.
        return value == null ? number : value;
    }

    /**
     * 流程的变量取值：只有基于变量的模板（varBase 为 "1"）才有；报表流程取编报方案的，其他取任务列表的
     */
    public static Map<String, Map<String, String>> getVarValues(String processTypeNumber, Long modelId, Long processId, String varBase) {
        if (!"1".equals(varBase)) {
            // A template not based on variables gets an empty map, so lookups through
            // getRealDimByVar return their input unchanged.
            return new HashMap<>(0);
        }
        // Passing template 0 reads only the task-list rows that are not limited to a template.
        return ProcessTypeEnum.REPORT.getNumber().equals(processTypeNumber) ? getVarValueFromRptScheme(modelId, processId)
                : getVarValueByTaskList(modelId, processId, 0L);
    }

    /**
     * 编报方案（eb_rptscheme）上的变量取值：维度 -> 变量编码 -> 成员编码
     */
    public static Map<String, Map<String, String>> getVarValueFromRptScheme(Long modelId, Long schemeId) {
        return getVarValues("eb_rptscheme", modelId, new QFilter("id", "=", schemeId));
    }

    /**
     * 任务列表（eb_tasklist）上的变量取值，只取不限模板或限于该模板的行
     */
    public static Map<String, Map<String, String>> getVarValueByTaskList(Long modelId, Long taskListId, Long templateId) {
        // With templateId 0 the in-list is {0, 0}, so only unrestricted rows match; any other id
        // also keeps the rows limited to that template.
        return getVarValues("eb_tasklist", modelId, new QFilter("id", "=", taskListId)
                .and("varentry.template", "in", Arrays.asList(0L, templateId)));
    }

    /**
     * 变量取值行 varentry：variable（eb_dimensionvariable）及 membnumber
     */
    private static Map<String, Map<String, String>> getVarValues(String entity, Long modelId, QFilter filter) {
        Map<String, Map<String, String>> values = new HashMap<>(16);
        // The filter passed in is changed in place to add the model condition before the query
        // runs.
        filter.and("model", "=", modelId);
        for (DynamicObject row : QueryServiceHelper.query(entity, "varentry.variable.dimension.number dim,"
                + "varentry.variable.number var,varentry.membnumber member", filter.toArray())) {
            if (row.getString("var") != null) {
                // Unlike the rule version, each variable keeps only one member, and when several
                // rows give the same variable, the later row replaces the earlier one.
                values.computeIfAbsent(row.getString("dim"), k -> new HashMap<>(16)).put(row.getString("var"), row.getString("member"));
            }
        }
        return values;
    }
}
