/*
 * Builds member-tree rows for dimension variables so a member picker can show them beside real
 * members. getVar2TreeEntryRoot makes a group row, an extra sub-group row for the budget period
 * dimension, and one leaf row for each variable of the model and dimension. addVar2TreeEntryRoot
 * then hangs each variable row under the right group and appends the rows to the caller's list.
 * Every row is built by addRow, so all rows carry the same columns.
 */
package kd.epm.eb.common.var;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 维度变量：在 TemplateVarCommonUtil 之上提供成员选择树上的变量。分组节点"11"（变量）下挂该维度的变量，期间维的变量放在分组"33"下
 */
public class TemplateVarUtil extends TemplateVarCommonUtil {

    /** 变量分组 */
    private static final String GROUP = "1";

    /** 未分组的变量 */
    private static final String UNGROUPED = "2";

    /**
     * 需要变量时，把分组及变量作为成员行追加到 members（变量挂在其分组下）
     */
    public static void addVar2TreeEntryRoot(String isNeedVar, Long modelId, String dimNumber, List<DynamicObject> members, String onlySingle) {
        // Variable rows come back with parent 0, and only they are moved; group rows keep the
        // parents addRow gave them. For the budget period dimension the variables go under 33,
        // otherwise under 11.
        for (DynamicObject row : getVar2TreeEntryRoot(isNeedVar, modelId, dimNumber, onlySingle)) {
            if (UNGROUPED.equals(row.getString("grouptype"))) {
                row.set("parent", SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) ? "33" : "11");
            }
            members.add(row);
        }
    }

    /**
     * 需要变量时的分组行及变量行（变量的 parent 为 0、grouptype 为 2）；onlySingle 为 true 时不含多值变量
     */
    public static DynamicObjectCollection getVar2TreeEntryRoot(String isNeedVar, Long modelId, String dimNumber, String onlySingle) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // When isNeedVar is empty there are no group or variable rows, and callers get an empty
        // collection rather than null.
        if (StringUtils.isEmpty(isNeedVar)) {
            return rows;
        }
        addRow(rows, "11", "Variable", ResManager.loadKDString("变量", "TemplateVarUtil_0", "epm-eb-common"), "0", GROUP);
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
            addRow(rows, "33", "CustomVariable", ResManager.loadKDString("自定义变量", "TemplateVarUtil_1", "epm-eb-common"), "11", GROUP);
        }
        QFilter filter = new QFilter("dimension.model", "=", modelId);
        filter.and("dimension.number", "=", dimNumber);
        // Only the exact text true leaves out multi-value variables.
        if ("true".equals(onlySingle)) {
            filter.and("multivalue", "!=", true);
        }
        // Variables are sorted by number, and their ids are stored as text, like the group keys 11
        // and 33.
        for (DynamicObject var : QueryServiceHelper.query("eb_dimensionvariable", "id,number,name", filter.toArray(), "number")) {
            addRow(rows, var.getString("id"), var.getString("number"), var.getString("name"), "0", UNGROUPED);
        }
        return rows;
    }

    private static void addRow(DynamicObjectCollection rows, String id, String number, String name, String parent, String groupType) {
        DynamicObject row = rows.addNew();
        row.set("id", id);
        row.set("number", number);
        row.set("name", name);
        row.set("simplename", name);
        row.set("parent", parent);
        row.set("longnumber", number);
        row.set("memberid", id);
        // Variable rows are leaves and group rows are not. Level is 1 for a parent of 0 and 2
        // otherwise, so the 33 group under 11 gets level 2.
        row.set("isleaf", UNGROUPED.equals(groupType));
        row.set("level", "0".equals(parent) ? 1 : 2);
        row.set("grouptype", groupType);
    }

    /**
     * 模板成员是否为该维度的变量
     */
    public static boolean checkIsVar(IDimensionMember member, String dimNumber) {
        return checkIsVar(member.getNumber(), dimNumber);
    }
}
