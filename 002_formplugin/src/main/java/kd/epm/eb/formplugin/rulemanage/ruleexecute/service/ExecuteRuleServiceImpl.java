/*
 * Stores, loads, deletes and runs rule execution cases through one shared instance.
 * queryPageDomain supplies the page data and saveCase writes it back. A run first calls
 * checkHasRunningAndSetLog, which refuses a case that already has a waiting or running record and
 * otherwise inserts one. It then calls executeForForm, which calculates each rule into the cube
 * and closes that record as success or failure. deleteCase uses the same waiting-or-running test,
 * shared in running, to refuse deleting a busy case.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteCase;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecutePageDomain;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteStatusEnum;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteVo;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.util.ExecuteRuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;

/**
 * 规则执行方案：方案（eb_executecase，分录 ruleentry 为规则 bizrule 及其执行范围 scope 的 JSON）、
 * 执行记录（eb_executecaserecord）与执行
 */
public class ExecuteRuleServiceImpl {

    private static final String CASE = "eb_executecase";

    private static final String RECORD = "eb_executecaserecord";

    private static final ExecuteRuleServiceImpl INSTANCE = new ExecuteRuleServiceImpl();

    public static ExecuteRuleServiceImpl getInstance() {
        return INSTANCE;
    }

    public ExecutePageDomain queryPageDomain(long caseId) {
        // Loads the full case with its entry rows. Rule details come from RuleService, so a rule
        // that no longer exists drops out of the list.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(caseId, CASE);
        ExecutePageDomain domain = new ExecutePageDomain();
        domain.setModelId(row.getLong("model.id"));
        domain.setBizModelId(row.getLong("businessmodel.id"));
        ExecuteCase executeCase = new ExecuteCase();
        executeCase.setId(caseId);
        executeCase.setName(row.getString("name"));
        executeCase.setNumber(row.getString("number"));
        DynamicObjectCollection entries = row.getDynamicObjectCollection("ruleentry");
        List<Long> ruleIds = entries.stream().map(entry -> entry.getLong("bizrule.id")).collect(Collectors.toList());
        List<ExecuteVo> executeVos = queryExecuteVos(ruleIds);
        // The walk relies on executeVos following the order of ruleIds. Example: ruleIds [5, 7, 9]
        // with rule 7 gone gives rules [5, 9]. Rule 5 matches index 0, and rule 9 skips index 1
        // and takes the scope of entry 2.
        int i = 0;
        for (ExecuteVo executeVo : executeVos) {
            // 已删除的规则不在 executeVos 中：跳过其分录，各规则取自己分录的范围
            while (!executeVo.getRuleId().equals(ruleIds.get(i))) {
                i++;
            }
            executeVo.setConditionList(RuleManageJsonUtil.getConditions2(entries.get(i++).getString("scope")));
        }
        domain.setExecuteVoList(executeVos);
        // The rule amount counts only rules that still exist, not stored entries.
        executeCase.setRuleAmount(executeVos.size());
        domain.setExecuteCase(executeCase);
        return domain;
    }

    /**
     * 体系、业务模型下最新的方案；没有方案时为不含方案的空页面
     */
    public ExecutePageDomain queryPageDomain(Long modelId, long bizModelId) {
        QFilter filter = new QFilter("model", "=", modelId).and("businessmodel", "=", bizModelId);
        // Sorts by createtime descending and takes one row, so the newest case wins.
        DynamicObjectCollection newest = QueryServiceHelper.query(CASE, "id", filter.toArray(), "createtime desc", 1);
        if (!newest.isEmpty()) {
            return queryPageDomain(newest.get(0).getLong("id"));
        }
        // Without a case, the page domain has no ExecuteCase and an empty rule list.
        ExecutePageDomain domain = new ExecutePageDomain();
        domain.setModelId(modelId);
        domain.setBizModelId(bizModelId);
        return domain;
    }

    /**
     * 保存方案及其规则、执行范围（按列表顺序）；新方案记下体系、业务模型与创建时间
     */
    public ExecuteCase saveCase(ExecutePageDomain domain) {
        ExecuteCase executeCase = domain.getExecuteCase();
        DynamicObject row;
        // Id 0 means unsaved. A new record gets model, business model and creation time, which the
        // newest-case lookup relies on. An existing record is reloaded, and only its number, name
        // and entries change.
        if (executeCase.getId() == 0) {
            row = BusinessDataServiceHelper.newDynamicObject(CASE);
            row.set("model", domain.getModelId());
            row.set("businessmodel", domain.getBizModelId());
            row.set("createtime", new Date());
        } else {
            row = BusinessDataServiceHelper.loadSingle(executeCase.getId(), CASE);
        }
        row.set("number", executeCase.getNumber());
        row.set("name", executeCase.getName());
        DynamicObjectCollection entries = row.getDynamicObjectCollection("ruleentry");
        // Clearing and re-adding replaces all stored entries, so rules removed from the list are
        // removed from the case too.
        entries.clear();
        for (ExecuteVo executeVo : domain.getExecuteVoList()) {
            DynamicObject entry = entries.addNew();
            entry.set("bizrule", executeVo.getRuleId());
            entry.set("scope", RuleManageJsonUtil.writeValueAsString(executeVo.getConditionList()));
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        // The id is read back after saving, so a new case gets its generated id and later saves
        // update it instead of inserting again.
        executeCase.setId(row.getLong("id"));
        executeCase.setRuleAmount(entries.size());
        return executeCase;
    }

    /**
     * 删除方案及其执行记录；方案执行中时不删，返回 false
     */
    public boolean deleteCase(long caseId) {
        if (QueryServiceHelper.exists(RECORD, running(caseId).toArray())) {
            return false;
        }
        // Records are deleted before the case, matched by their executecase link.
        DeleteServiceHelper.delete(RECORD, new QFilter("executecase", "=", caseId).toArray());
        DeleteServiceHelper.delete(CASE, new QFilter("id", "=", caseId).toArray());
        return true;
    }

    /**
     * 规则的执行范围：尚无条件，各维度取整个维度
     */
    public List<ExecuteVo> queryExecuteVos(List<Long> ruleIds) {
        // Result order and membership follow RuleService.listRule. Each returned rule gets an
        // ExecuteVo with no conditions.
        List<ExecuteVo> executeVos = new ArrayList<>(ruleIds.size());
        for (RuleDto ruleDto : RuleService.getInstance().listRule(ruleIds)) {
            ExecuteVo executeVo = new ExecuteVo();
            executeVo.setRuleDto(ruleDto);
            executeVos.add(executeVo);
        }
        return executeVos;
    }

    /**
     * 方案已在等待或执行中时返回 null；否则写一条执行中的执行记录并返回它
     */
    public DynamicObject checkHasRunningAndSetLog(ExecutePageDomain domain) {
        long caseId = domain.getExecuteCase().getId();
        // A null result tells the caller that the case is busy and nothing was written.
        if (QueryServiceHelper.exists(RECORD, running(caseId).toArray())) {
            return null;
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
        record.set("executecase", caseId);
        record.set("model", domain.getModelId());
        // The record starts as RUNNING, not WAITING, with the rule count and the start time.
        record.set("executestatus", ExecuteStatusEnum.RUNNING.getIndex());
        record.set("ruleamount", domain.getExecuteVoList().size());
        record.set("starttime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }

    /**
     * 按顺序把每条规则算进立方体：主维度为规则左边的成员，其他维度为执行范围内（没有条件时为整个维度）、
     * 规则左边范围内的明细成员；执行记录写明成功或失败原因
     */
    public void executeForForm(ExecutePageDomain domain, DynamicObject logDoj) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(domain.getModelId());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(domain.getModelId());
        Map<String, Map<String, Set<String>>> varValues =
                ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.RULE.getIndex()), domain.getModelId());
        // Reloads the record by id so that the status update is written onto a freshly loaded
        // copy.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(logDoj.getLong("id"), RECORD);
        try {
            for (ExecuteVo executeVo : domain.getExecuteVoList()) {
                RuleDto rule = executeVo.getRuleDto();
                // toMap throws IllegalStateException when two conditions name the same dimension.
                // Because that happens inside try, the record ends as FAIL with the exception
                // message.
                Map<String, List<MemberCondition>> conditions = executeVo.getConditionList().stream()
                        .collect(Collectors.toMap(FormulaCondition::getDimensionNumber, FormulaCondition::getMemberList));
                Map<String, Set<String>> calcRange = new LinkedHashMap<>(16);
                for (Dimension dimension : modelCache.getDimensionList(rule.getDataSetId())) {
                    // The main dimension is left out of the range; its members come from the
                    // rule's left side.
                    if (dimension.getId().equals(rule.getMainDimensionId())) {
                        continue;
                    }
                    Set<String> leftMembers = rule.getLeftMembers().get(dimension.getNumber());
                    List<MemberCondition> memberConditions = conditions.get(dimension.getNumber());
                    // Dimensions without a condition go to allDetailMembers. Dimensions with one
                    // go to conditionMembers, which also receives the member properties and report
                    // variable values.
                    calcRange.put(dimension.getNumber(), memberConditions == null
                            ? ExecuteRuleUtils.allDetailMembers(modelCache, domain.getBizModelId(), dimension, leftMembers)
                            : ExecuteRuleUtils.conditionMembers(modelCache, memberPropCache, varValues, domain.getBizModelId(),
                                    dimension, memberConditions, leftMembers));
                }
                // The main dimension number is the text before the first '@' of the left side,
                // e.g. Account from Account@A1.
                String mainDimNumber = rule.getLeft().split("@")[0];
                // Each rule is calculated alone, as one left-expression pair over its own range.
                BgmdShrekDao.getInstance().calcRule(modelCache.getModelobj(), modelCache.getModelobj().getCubeNumber(), mainDimNumber,
                        calcRange, List.of(new Pair<>(rule.getLeft(), rule.getExpression())), true);
            }
            record.set("executestatus", ExecuteStatusEnum.SUCCESS.getIndex());
        } catch (RuntimeException e) {
            record.set("executestatus", ExecuteStatusEnum.FAIL.getIndex());
            record.set("message", e.getMessage());
        }
        // The end time and the final status are saved on both outcomes.
        record.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    private static QFilter running(long caseId) {
        // Busy means WAITING or RUNNING. SUCCESS and FAIL records block neither a new run nor
        // deletion.
        return new QFilter("executecase", "=", caseId).and("executestatus", "in",
                List.of(ExecuteStatusEnum.WAITING.getIndex(), ExecuteStatusEnum.RUNNING.getIndex()));
    }
}
