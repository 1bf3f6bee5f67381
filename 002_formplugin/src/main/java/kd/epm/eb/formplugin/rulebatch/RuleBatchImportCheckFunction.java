/*
 * Checks one import against a rule batch plan and reports whether a new entity must be created.
 * The plan is read from the import's JSON check parameter, and RuleBatchUtils is asked for the
 * rows to create. Any such rows are appended to the plan, which is then checked against the
 * cell-amount limit.
 */
package kd.epm.eb.formplugin.rulebatch;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.epm.eb.common.pojo.ImportCheckPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulebatch.utils.RuleBatchUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RuleBatchImportCheckFunction implements Function<ImportCheckPojo, Boolean> {
    @Override
    public Boolean apply(ImportCheckPojo importCheckPojo) {
        RuleBatchPlanPojo ruleBatchPlanPojo = JsonUtils.readValue(importCheckPojo.getImportPojo().getCheckParamString() ,RuleBatchPlanPojo.class);
        Pair<Boolean, List<RuleBatchPlanRowPojo>> needCreateNewRuleBatchPlanRowPojoListPair=
                RuleBatchUtils.getNeedCreateNewRuleBatchPlanRowPojoListPair(importCheckPojo.getFormView(), importCheckPojo.getImportPojo(),ruleBatchPlanPojo);
        List<RuleBatchPlanRowPojo> needCreateNewRuleBatchPlanRowPojoListPairRight = needCreateNewRuleBatchPlanRowPojoListPair.getRight();
        if (CollectionUtils.isNotEmpty(needCreateNewRuleBatchPlanRowPojoListPairRight)) {
            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            // The plan may carry no row list, so one is created and set on the plan; the new rows
            // then land in the plan itself before the check.
            if (ruleBatchPlanRowPojoList == null) {
                ruleBatchPlanRowPojoList = new ArrayList<>(16);
                ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(ruleBatchPlanRowPojoList);
            }
            ruleBatchPlanRowPojoList.addAll(needCreateNewRuleBatchPlanRowPojoListPairRight);
            // The limit is checked on existing plus new rows, and only when new rows were added.
            RuleBatchUtils.checkRuleBatchMaxCellAmountLong(ruleBatchPlanPojo);
        }
        // The result is the pair's left flag, whether or not any rows were added above.
        Boolean needCreateNewEntity = needCreateNewRuleBatchPlanRowPojoListPair.getLeft();
        return needCreateNewEntity;
    }
}
