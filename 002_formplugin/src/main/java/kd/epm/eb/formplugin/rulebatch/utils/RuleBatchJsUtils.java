/*
 * Builds a blank batch-type rule row for the rule editor from a batch plan and the currently
 * selected dimension. The row gets a fresh global ID, starts disabled and editable, and gets
 * default range entries for the account and metric dimensions unless that dimension is the current
 * one. The metric entry may preselect a member from the business model, and when that member
 * aggregates, the aggregation execution ranges replace the standard list. Dimension options come
 * from the plan's dataset with the budget period left out, all read from the model cache for the
 * plan's model ID.
 */
package kd.epm.eb.formplugin.rulebatch.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.OptionPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojoTypeEnum;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;

public class RuleBatchJsUtils {
    private static final Log log = LogFactory.getLog(RuleBatchJsUtils.class);

    /**
     * 获取空的规则列表数据
     * @return 规则列表数据
     */
    public static RuleManageRowPojo getEmptyRuleManageRowPojo(RuleBatchPlanPojo ruleBatchPlanPojo,String currentDimNumberString){
        RuleManageRowPojo ruleManageRowPojo = new RuleManageRowPojo();

        //页面数据标识
        ruleManageRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));

        //启用设置为false
        ruleManageRowPojo.setEnableBoolean(false);

        ruleManageRowPojo.setReadOnlyBoolean(false);

        //规则类型
        ruleManageRowPojo.setTypeString(RuleManageRowPojoTypeEnum.BATCH.name());

        //初始化取数范围列表
        ruleManageRowPojo.setRuleRangePojoList(new ArrayList<>(16));

        ruleManageRowPojo.setModelIdLongString(ObjUtils.getString(ruleBatchPlanPojo.getModelIdLong()));
        ruleManageRowPojo.setBusinessModelIdLongString(ObjUtils.getString(ruleBatchPlanPojo.getBusinessModelIdLong()));
        //业务模型名称
        DynamicObject businessModelDynamicObject = BusinessModelServiceHelper.getInstance().getBusinessModel(ruleBatchPlanPojo.getBusinessModelIdLong());
        // The business model lookup may return null; then the name stays unset instead of failing.
        if(businessModelDynamicObject!=null){
            ruleManageRowPojo.setBusinessModelNameString(businessModelDynamicObject.getString("name"));
        }

        ruleManageRowPojo.setDimensionNumberString(currentDimNumberString);
        // The selected dimension starts equal to the current one.
        ruleManageRowPojo.setSelectDimensionNumberString(ruleManageRowPojo.getDimensionNumberString());

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        //设置默认的维度取数范围
        ruleManageRowPojo.setRuleRangePojoList(new ArrayList<>(2));

        // The range for whichever of account or metric is the current dimension is skipped: with
        // Account current, only the metric entry is added; with any other dimension, both are
        // added, account first.
        if (!SysDimensionEnum.Account.getNumber().equals(currentDimNumberString)) {
            // The model must define the account dimension, because getId is called on the result
            // without a null check.
            Dimension account = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
            RuleRangePojo accountRuleRange = new RuleRangePojo();
            accountRuleRange.setIdString(account.getId().toString());
            accountRuleRange.setNameString(account.getName());
            accountRuleRange.setNumberString(account.getNumber());
            ruleManageRowPojo.getRuleRangePojoList().add(accountRuleRange);
        }
        if (!SysDimensionEnum.Metric.getNumber().equals(currentDimNumberString)) {
            Dimension metric = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
            RuleRangePojo metricRuleRange = new RuleRangePojo();
            metricRuleRange.setIdString(metric.getId().toString());
            metricRuleRange.setNameString(metric.getName());
            metricRuleRange.setNumberString(metric.getNumber());
            ruleManageRowPojo.getRuleRangePojoList().add(metricRuleRange);
            // Only a found member gives the metric range a one-element member list, and only a
            // member whose aggregation flag is TRUE (null counts as false) switches the execution
            // range options to the aggregation set.
            RuleRangMemberPojo ruleRangMemberPojo = RuleJsUtils.getMetricMonkeyRuleRangMemberPojo(modelCacheHelper,ruleBatchPlanPojo.getBusinessModelIdLong());
            if(ruleRangMemberPojo!=null) {
                metricRuleRange.setRuleRangMemberPojoList(Collections.singletonList(ruleRangMemberPojo));
                if(Boolean.TRUE.equals(ruleRangMemberPojo.getHasAggBoolean())){
                    ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getAggExecuterangePojoList());
                }
            }
        }
        // Falls back to the standard execution ranges when no aggregation list was set, which
        // includes every case where the current dimension is Metric.
        if(CollectionUtils.isEmpty(ruleManageRowPojo.getExecuterangePojoList())){
            ruleManageRowPojo.setExecuterangePojoList(RuleUtils.getExecuterangePojoList());
        }
        // The default receives the whole row, so it runs only after the execution range list is
        // settled.
        ruleManageRowPojo.setExecuterangeString(RuleUtils.defaultExecuterangeString(ruleManageRowPojo));
        ruleManageRowPojo.setFormulaPojoList(new ArrayList<>(16));

        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(ruleBatchPlanPojo.getDatasetIdLong());
        // Budget period is left out of the selectable dimensions; each remaining dimension becomes
        // a label and value option of its name and number, in the order the cache returns.
        List<OptionPojo> dimensionOptionPojoList = dimensionList.stream().filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getNumber())).map(item -> {
            OptionPojo optionPojo = new OptionPojo();
            optionPojo.setLabelString(item.getName());
            optionPojo.setValueString(item.getNumber());
            return optionPojo;
        }).collect(Collectors.toList());
        ruleManageRowPojo.setDimensionOptionPojoList(dimensionOptionPojoList);

        return ruleManageRowPojo;
    }
}
