/*
 * Builds a model with four dimensions, one Metric member, a business model and a dataset over
 * Entity, BudgetPeriod and Metric. It then checks the blank batch row that
 * RuleBatchJsUtils.getEmptyRuleManageRowPojo builds for a plan of that model. The
 * RuleBatchJsAction is made from an addrow custom event whose JSON names the model, and its model
 * pojo supplies the plan's model id. The second part adds a child under Money, to show how the row
 * depends on the metric tree and on which dimension is being edited.
 */
package kd.epm.eb.formplugin.rulebatch.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.DataStore;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojoTypeEnum;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.formplugin.rulebatch.RuleBatchPlugin;
import kd.epm.eb.formplugin.rulebatch.utils.RuleBatchJsUtils;

class RuleBatchJsActionTest {

    /**
     * Renders a row as its range dimensions, each followed by :member for every default member.
     * Then come the execute range and the dimension options as label=value, so Entity's blank row
     * starts "Account,Metric:Money leaf".
     */
    private static String summary(RuleManageRowPojo row) {
        return row.getRuleRangePojoList().stream().map(r -> r.getNumberString() + (r.getRuleRangMemberPojoList() == null ? ""
                        : r.getRuleRangMemberPojoList().stream().map(m -> ":" + m.getNumberString()).collect(Collectors.joining())))
                .collect(Collectors.joining(",")) + " " + row.getExecuterangeString() + " "
                + row.getDimensionOptionPojoList().stream().map(o -> o.getLabelString() + "=" + o.getValueString()).collect(Collectors.joining(","));
    }

    @Test
    void blankRowOfTheModelInTheCustomEvent() {
        DataStore.clear();
        long model = DataStore.insert("epm_model", Map.of("number", "M1", "reporttype", "4")).getLong("id");
        Map<String, Long> dims = new HashMap<>();
        int seq = 0;
        for (String number : new String[]{"Entity", "Account", "BudgetPeriod", "Metric"}) {
            // dseq numbers the dimensions 1 to 4 in array order.
            dims.put(number, DataStore.insert("epm_dimension", Map.of("model", model, "number", number, "name", number + "名", "dseq", ++seq)).getLong("id"));
        }
        // Money is a root member with no children yet, so the first row sees it as a leaf and gets
        // the leaf execute range.
        long money = DataStore.insert("epm_metricmembertree", Map.of("model", model, "dimension", dims.get("Metric"), "number", "Money", "name", "金额", "parent", 0L)).getLong("id");
        long bizModel = DataStore.insert("eb_businessmodel", Map.of("model", model, "name", "经营模型")).getLong("id");
        // Account is not among the dataset's dimensions.
        long dataset = DataStore.insert("eb_dataset", Map.of("entryentity", List.of(Map.of("dimension", dims.get("Entity")),
                Map.of("dimension", dims.get("BudgetPeriod")), Map.of("dimension", dims.get("Metric"))))).getLong("id");

        RuleBatchJsAction action = new RuleBatchJsAction(new RuleBatchPlugin(),
                new CustomEventArgs(this, "rulebatch_customcontrolap", "addrow", "{\"idLong\":" + model + ",\"numberString\":\"M1\"}"));
        RuleBatchPlanPojo plan = new RuleBatchPlanPojo();
        plan.setModelIdLong(action.getModelPojo().getIdLong());
        plan.setBusinessModelIdLong(bizModel);
        plan.setDatasetIdLong(dataset);

        RuleManageRowPojo row = RuleBatchJsUtils.getEmptyRuleManageRowPojo(plan, "Entity");
        // A new row is disabled, editable and of type BATCH, names the business model, and carries
        // the edited dimension and the model id as text.
        assertEquals(List.of(false, false, RuleManageRowPojoTypeEnum.BATCH.name(), "经营模型", "Entity", String.valueOf(model)),
                List.of(row.getEnableBoolean(), row.getReadOnlyBoolean(), row.getTypeString(), row.getBusinessModelNameString(),
                        row.getSelectDimensionNumberString(), row.getModelIdLongString()));
        // For Entity, the ranges hold Account with no members and Metric defaulted to Money, the
        // execute range is leaf, and only Entity and Metric appear as options.
        assertEquals("Account,Metric:Money leaf Entity名=Entity,Metric名=Metric", summary(row));
        // Each call makes a new row id.
        assertNotEquals(row.getIdString(), RuleBatchJsUtils.getEmptyRuleManageRowPojo(plan, "Entity").getIdString());

        // an aggregate Money member turns the execute range to all members; the edited dimension gets no default range
        DataStore.insert("epm_metricmembertree", Map.of("model", model, "dimension", dims.get("Metric"), "number", "Qty", "name", "数量", "parent", money));
        assertEquals("Metric:Money all Entity名=Entity,Metric名=Metric", summary(RuleBatchJsUtils.getEmptyRuleManageRowPojo(plan, "Account")));
        RuleManageRowPojo metricRow = RuleBatchJsUtils.getEmptyRuleManageRowPojo(plan, "Metric");
        assertEquals("Account leaf Entity名=Entity,Metric名=Metric", summary(metricRow));
        // The Metric row still gets a formula list.
        assertFalse(metricRow.getFormulaPojoList() == null);
    }
}
