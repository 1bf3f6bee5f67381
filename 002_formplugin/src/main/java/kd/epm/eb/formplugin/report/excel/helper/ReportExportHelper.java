/*
 * Resolves page-dimension members for a budget report template and orders page dimensions for
 * display. The two sort methods put built-in dimensions first, in the fixed order of pageDimList,
 * and append the rest. The main path is getDimMemberNumberMap. It loads the template, then
 * getDimSelectMembersMap expands each page dimension's member scopes, with template variables
 * substituted and read permission applied. Finally it picks one member number per dimension from a
 * default, the organization number, CNY, relation-based narrowing through mergeRelation, or the
 * first selected member. State is shared through the form's page cache under "CURRENT_PERIOD",
 * "templateId", "allDimSelectMemberIds" and a per-template process key.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.common.var.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportExportHelper {

    /**
     * Only reachable through getInstance, which hands out the one shared instance.
     */
    private ReportExportHelper() {

    }

    private static final ReportExportHelper INSTANCE = new ReportExportHelper();

    public static ReportExportHelper getInstance() {
        return INSTANCE;
    }

    // region 纬度排序
    /**
     * 内部维度自定义排序
     */
    public static String[] pageDimList;

    static {
        // The position of each number in this array is its sort rank in sortPageDimList and
        // sortPageDimMap; dimensions not listed here sort after all listed ones.
        pageDimList = new String[] { SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber(),
                SysDimensionEnum.BudgetPeriod.getNumber(),
                SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.InternalCompany.getNumber(),
                SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.AuditTrail.getNumber(),
                SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber(),
                SysDimensionEnum.Metric.getNumber()
        };
    }

    /**
     * 按照 组织 科目 期间 调整 内置维度和自定义维度顺序
     */
    public List<IPageDimensionEntry> sortPageDimList(List<IPageDimensionEntry> pageDimensionEntryList) {
        // Empty or single-entry input is returned as the same list instance, untouched.
        if (CollectionUtils.isEmpty(pageDimensionEntryList)) {
            return pageDimensionEntryList;
        }
        if (pageDimensionEntryList.size() == 1) {
            return pageDimensionEntryList;
        }
        List<IPageDimensionEntry> result = new ArrayList<>(16);
        // 按照指定规则排序
        for (String s : pageDimList) {
            // The caller's list is mutated: the first entry matching each number is moved to
            // result. Breaking right after remove stops the for-each from advancing its iterator
            // over a modified list. For example, [Custom1, Account, Entity] becomes [Entity,
            // Account, Custom1].
            for (IPageDimensionEntry pageDimensionEntry : pageDimensionEntryList) {
                if (StringUtils.equals(s, pageDimensionEntry.getDimension().getNumber())) {
                    result.add(pageDimensionEntry);
                    pageDimensionEntryList.remove(pageDimensionEntry);
                    break;
                }
            }
        }
        // What remains are entries not in pageDimList, plus any second entry with the same number;
        // they keep their original relative order at the end.
        if (CollectionUtils.isNotEmpty(pageDimensionEntryList)) {
            result.addAll(pageDimensionEntryList);
        }

        return result;
    }

    /**
     * 处理维度选择默认的排序
     * 按照组织 科目 期间 排序
     */
    public Map<String, String> sortPageDimMap(Map<String, String> defaultPageDimMemberMap, List<IPageDimensionEntry> pagemembentry) {
        // Insertion order of this map is the returned order.
        LinkedHashMap<String, String> result = new LinkedHashMap<>(16);
        if (defaultPageDimMemberMap == null) {
            return result;
        } else if (defaultPageDimMemberMap.size() == 0) {
            return result;
        } else if (defaultPageDimMemberMap.size() == 1) {
            // A single-entry map is returned as the caller's own instance, not a copy.
            return defaultPageDimMemberMap;
        }
        // Only non-blank values move here, and each moved key is removed from the caller's map.
        // Keys with blank values stay behind and are appended by putAll at the end.
        for (String dimNum : pageDimList) {
            String s = defaultPageDimMemberMap.get(dimNum);
            if (!StringUtils.isBlank(s)) {
                result.put(dimNum, s);
                defaultPageDimMemberMap.remove(dimNum);
            }
        }

        // 自定义维度跟着选择的自定义维度位置放
        for (IPageDimensionEntry pageDimensionEntry : pagemembentry) {
            // Custom dimensions follow the template's page-dimension order; keys already moved
            // above come back blank from get and are skipped.
            String dimNum = pageDimensionEntry.getDimension().getNumber();
            String s = defaultPageDimMemberMap.get(dimNum);
            if (StringUtils.isBlank(s)) {
                continue;
            }
            result.put(dimNum, s);
            defaultPageDimMemberMap.remove(dimNum);
        }
        // Leftovers are keys unknown to both pageDimList and the template, plus blank-valued keys,
        // added in the source map's iteration order.
        if (defaultPageDimMemberMap.size() > 0) {
            result.putAll(defaultPageDimMemberMap);
        }

        return result;
    }

    /**
     * 获取维度对应的默认成员
     */
    public Map<String, Long> getDefaultDimMemberIdMap(Map<String, String> defaultDimMemberMap,
                                                      IModelCacheHelper modelCacheHelper, ITemplateModel templateModel) {
        Map<String, Long> defaultDimMember = new HashMap<>(16);
        if (defaultDimMemberMap == null) {
            return defaultDimMember;
        }
        for (Map.Entry<String, String> entry : defaultDimMemberMap.entrySet()) {
            // With a usable view id the member is looked up within that dimension view; otherwise
            // it is looked up by dimension and number alone. Members that cannot be found are
            // skipped, so the result may have fewer keys than the input.
            Long dimViewId = templateModel.getDimemsionViews().get(entry.getKey());
            Member member;
            if (IDUtils.isNotEmptyLong(dimViewId)) {
                member = modelCacheHelper.getMember(entry.getKey(), dimViewId, entry.getValue());
            } else {
                member = modelCacheHelper.getMember(entry.getKey(), entry.getValue());
            }
            if (member == null) {
                continue;
            }
            defaultDimMember.put(entry.getKey(), member.getId());
        }
        return defaultDimMember;
    }

    /**
     * 获取数据下发时要使用的维度成员对应的模型：keyNumber-->Member
     *
     * @param allPageDimMemberMap 所有选择的成员
     * @param defaultDimensionNumberIdMap 成员为空的维度的默认选择
     * @param modelId 模型ID
     * @param periodId 期间ID
     * @param processTypeEnum 流程类型
     * @param processId 要填报的流程
     */
    public Map<String, String> getDimMemberNumberMap(IFormView formView, Map<Long, Map<String, String>> allPageDimMemberMap,
                                                     Map<String, Long> defaultDimensionNumberIdMap, Long modelId, Long periodId,
                                                     ProcessTypeEnum processTypeEnum, Long processId, Long reportProcessId, Long templateId, String orgNumber) {

        // Stored as a string in the page cache for other code on this form to read.
        formView.getPageCache().put("CURRENT_PERIOD", periodId + "");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // A map already built for this report process is returned as is; the template is not
        // loaded and the later steps are skipped.
        Map<String, String> dimMemberNumberMap = allPageDimMemberMap.get(reportProcessId);
        if (dimMemberNumberMap != null) {
            return dimMemberNumberMap;
        }

        dimMemberNumberMap = new HashMap<>(16);
        ITemplateModel templateModel = this.getTemplateModel(templateId);
        // No template, or a template without page dimensions, yields an empty map.
        if (templateModel == null || CollectionUtils.isEmpty(templateModel.getPagemembentry())) {
            return dimMemberNumberMap;
        }
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();

        Map<String, List<Member>> getDimSelectMembersMap = getDimSelectMembersMap(formView, modelId, processTypeEnum, processId,
                modelCacheHelper, templateModel, IDUtils.toLong(templateId));
        formView.getPageCache().put("templateId", String.valueOf(templateId));

        // Relation handling below applies only when at least one page dimension is a key of this
        // relation map.
        Map<String,List<String>> dimRelationMap = ReportHelper.getDimRelationMap(formView, reportProcessId);
        Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap = new HashMap<>(16);

        boolean pagedimInRelation = false;
        if (!dimRelationMap.isEmpty()) {
            // 获取的是模板维度，判断是否存在相关的维度关联关系
            for (IPageDimensionEntry dimensionEntry : pagemembentry) {
                IDimension dimension = dimensionEntry.getDimension();
                String number = dimension.getNumber();
                if (dimRelationMap.containsKey(number)) {
                    pagedimInRelation = true;
                    break;
                }
            }

            if (pagedimInRelation) {
                // Converts each dimension's selected members into an id set, the input shape
                // getDimMemRelationMap expects.
                Map<String, Set<Long>> collect = getDimSelectMembersMap.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, e -> {
                            return e.getValue().stream().map(BaseCache::getId).collect(Collectors.toSet());
                        }));

                // For the Entity dimension the scope is replaced by every member under the
                // organization named by orgNumber, not the template's own selection.
                if (dimRelationMap.containsKey(SysDimensionEnum.Entity.getNumber())) {
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgNumber);
                    List<Member> allMembers = member.getAllMembers();
                    collect.put(SysDimensionEnum.Entity.getNumber(),
                            allMembers.stream().map(BaseCache::getId).collect(Collectors.toSet()));
                }
                relationMemberMap = ReportHelper.getDimMemRelationMap(formView, reportProcessId, collect);
            }
        }

        // Dimensions are decided in template page-dimension order. The relation checks below read
        // dimMemberNumberMap, so they only see dimensions decided earlier in this loop.
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            IDimension dimension = dimensionEntry.getDimension();
            String number = dimension.getNumber();
            List<Member> dimSelectMembers = getDimSelectMembersMap.get(number);

            Long defaultMemberId = defaultDimensionNumberIdMap.get(number);
            // Null when defaultMemberId is null or does not match a member, which sends control to
            // the fallbacks.
            Member member = modelCacheHelper.getMember(number, defaultMemberId);
            // 若没有默认选择，或者选择成员不存在，则判断
            // 组织维度，若没有默认选择则选择数据权限的组织成员
            // 币种维度，若没有默认选择则选择 CNY
            // 其他维度根据：若选择多个则根据维度关联选择最底层成员，或者选择第一个成员
            if (!IDUtils.isNotEmptyLong(defaultMemberId) || member == null) {
                if (SysDimensionEnum.Entity.getNumber().equals(number)) {
                    // The organization number is used as given, without looking it up.
                    dimMemberNumberMap.put(number, orgNumber);
                } else if (SysDimensionEnum.Currency.getNumber().equals(number)) {
                    // Currency falls back to the member numbered CNY; if the model lacks it, the
                    // dimension maps to null.
                    member = modelCacheHelper.getMember(number, "CNY");
                    dimMemberNumberMap.put(number, member != null ? member.getNumber(): null);
                } else {
                    if (CollectionUtils.isNotEmpty(dimSelectMembers) && dimSelectMembers.size() > 0) {
                        String finalmember = null;
                        // 若存在维度关联关系则根据关联关系构造范围
                        if (pagedimInRelation && dimRelationMap.containsKey(number)) {
                            // Every page-dimension number of the template; mergeRelation narrows
                            // this to the related ones.
                            Set<String> dims = pagemembentry.stream().map(e -> e.getDimension().getNumber())
                                    .collect(Collectors.toSet());

                            Set<Member> members = new HashSet<>(dimSelectMembers);
                            boolean hasNotLeaf = false;
                            // If an already-decided related dimension holds a non-leaf member,
                            // relation narrowing is skipped. The search then goes straight to the
                            // non-leaf fallback.
                            for (Map.Entry<String, String> entry : dimMemberNumberMap.entrySet()) {
                                String dim = entry.getKey();
                                if (dimRelationMap.containsKey(dim)) {
                                    Member currentMember = modelCacheHelper.getMember(dim, entry.getValue());
                                    if (currentMember != null && !currentMember.isLeaf()) {
                                        hasNotLeaf = true;
                                        break;
                                    }
                                }
                            }
                            // 考虑出现：所有关联的维度均选择非叶子成员的场景
                            if (!hasNotLeaf) {
                                // Of the narrowed set, the first leaf found is chosen. Both sets
                                // are hash-based, so "first" follows hash iteration order, not
                                // template order.
                                Set<Member> mergeMembers = mergeRelation(modelId, number, members, dims, dimMemberNumberMap, dimRelationMap,
                                        relationMemberMap);

                                for (Member member1 : mergeMembers) {
                                    if (member1.isLeaf()) {
                                        finalmember = member1.getNumber();
                                        break;
                                    }
                                }
                            }

                            // Falls back to a non-leaf member from the full, un-narrowed
                            // selection.
                            if (finalmember == null) {
                                for (Member member1 : members) {
                                    if (!member1.isLeaf()) {
                                        finalmember = member1.getNumber();
                                        break;
                                    }
                                }
                            }
                        }

                        // Last resort is the first selected member in list order, which follows
                        // scope resolution order.
                        if (finalmember == null) {
                            member = dimSelectMembers.get(0);
                            finalmember = member != null ? member.getNumber() : null;
                        }

                        dimMemberNumberMap.put(number, finalmember);
                    } else {
                        // 维度选择个数为0 成员为空
                        dimMemberNumberMap.put(number, null);
                    }
                }
            } else {
                // Reached only when the default id resolved to a member, so member is non-null
                // here.
                dimMemberNumberMap.put(number, member.getNumber());
            }
        }

        return dimMemberNumberMap;
    }

    /**
     * 获取模板中选择的各个维度的成员
     */
    public Map<String, List<Member>> getDimSelectMembersMap(IFormView formView, Long modelId,
                                                            ProcessTypeEnum processTypeEnum, Long processId, IModelCacheHelper modelCacheHelper,
                                                            ITemplateModel templateModel, Long templateId) {
        Map<Long, Map<String, List<Long>>> allDimSelectMemberIds = new HashMap<>(16);
        // Member ids are cached per template in the page cache as a serialized map, together with
        // the process they were resolved for, so scope resolution and permission filtering run
        // again only when the template or the process changes.
        String processKey = processTypeEnum + "_" + processId;
        String cacheProcessKey = "allDimSelectMemberIdsProcess_" + templateId;
        String dimSelectMemberIdsCache = formView.getPageCache().get("allDimSelectMemberIds");
        if (dimSelectMemberIdsCache != null) {
            // The deserialized map holds ids for every template cached on this page. An entry is
            // reused only when the stored process key for this template matches the current
            // process type and id.
            allDimSelectMemberIds = (Map<Long, Map<String, List<Long>>>)SerializationUtils.deSerializeFromBase64(dimSelectMemberIdsCache);
            Map<String, List<Long>> dimSelectMembers = allDimSelectMemberIds.get(templateId);
            if (dimSelectMembers != null && processKey.equals(formView.getPageCache().get(cacheProcessKey))) {
                return switchMemberMap(modelCacheHelper, dimSelectMembers);
            }
        }
        Map<String, List<Long>> dimSelectMembers = new HashMap<>(16);
        if (templateModel == null || CollectionUtils.isEmpty(templateModel.getPagemembentry())) {
            // Returns before writing the cache, so nothing is cached for a template without page
            // dimensions.
            return new HashMap<>(0);
        }
        Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();
        // The business model from the template's dataset scopes the read-permission lookup below.
        Long bizModel = modelCacheHelper.getBusModelByDataSet(datasetID);

        List<IPageDimensionEntry> pageDimensionEntryList = templateModel.getPagemembentry();
        // 获取变量信息
        Map<String, Map<String, String>> varValus = ReportVarUtil.getVarValues(processTypeEnum.getNumber(), templateModel.getModelId(),
                processId, templateModel.getTemplateBaseInfo().getVarBase());
        for (IPageDimensionEntry pageDimensionEntry : pageDimensionEntryList) {
            IDimension dimension = pageDimensionEntry.getDimension();
            List<IDimensionMember> members = pageDimensionEntry.getMembers();
            String dimNumber = dimension.getNumber();
            // 获取有权限的成员
            Set<Long> permMemIds = DimMembPermHelper.getReadPermMembIds(dimNumber, modelId, bizModel, true);
            // 依次解析成员的范围，获取最终范围内的成员
            List<Long> allSelectMembers = new ArrayList<>(16);
            // Each configured member contributes the members its scope expands to, in
            // configuration order.
            for (IDimensionMember dimensionMember : members) {
                // 判断是否为变量
                if (TemplateVarUtil.checkIsVar(dimensionMember, dimNumber)) {
                    // setNumber overwrites the number on the template's own member object, so the
                    // passed templateModel keeps the resolved number afterwards.
                    dimensionMember.setNumber(ReportVarUtil.getRealDimByVar(modelId, dimensionMember.getNumber(), dimNumber, varValus));
                }
                List<Member> singleScopeMembers = modelCacheHelper.getMember(dimNumber,
                        templateModel.getDimemsionViews().get(dimNumber), dimensionMember.getNumber(),
                        dimensionMember.getScope());
                if (singleScopeMembers != null && singleScopeMembers.size() > 0) {
                    for (Member singleScopeMember : singleScopeMembers) {
                        // A null permission set means no filtering; otherwise ids outside it are
                        // dropped. Overlapping scopes can add the same id more than once, because
                        // the list is not deduplicated.
                        if (permMemIds != null && !permMemIds.contains(singleScopeMember.getId())) {
                            continue;
                        }
                        allSelectMembers.add(singleScopeMember.getId());
                    }
                }
            }
            // A dimension left with no ids still gets an empty list here. switchMemberMap later
            // omits it, so callers see null for that dimension.
            dimSelectMembers.put(dimNumber, allSelectMembers);
        }
        allDimSelectMemberIds.put(templateId, dimSelectMembers);
        // The whole multi-template map is written back, and then the process key for this template
        // is written.
        formView.getPageCache().put("allDimSelectMemberIds",
                SerializationUtils.serializeToBase64(allDimSelectMemberIds));
        formView.getPageCache().put(cacheProcessKey, processKey);
        return switchMemberMap(modelCacheHelper, dimSelectMembers);
    }

    /**
     * 将Id转换为成员
     */
    private Map<String, List<Member>> switchMemberMap(IModelCacheHelper modelCacheHelper,
                                                      Map<String, List<Long>> dimSelectMemberIds) {
        // Dimensions unknown to the model, or with no ids, are left out of the result.
        Map<String, List<Member>> getDimSelectMembersMap = new HashMap<>(16);
        for (Map.Entry<String, List<Long>> entry : dimSelectMemberIds.entrySet()) {
            Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
            List<Long> memberIds = entry.getValue();
            if (dimension != null && CollectionUtils.isNotEmpty(memberIds)) {
                List<Member> members = dimension.getMembers(memberIds);
                getDimSelectMembersMap.put(entry.getKey(), members);
            }
        }
        return getDimSelectMembersMap;
    }

    /**
     * 获取 TemplateModel
     */
    public ITemplateModel getTemplateModel(Long templateId) {
        // Loads the template record by id, using the dynamic object type of the eb_templateentity
        // entity, and parses it into a template model.
        DynamicObject templateDynamicObject = BusinessDataServiceHelper.loadSingle(templateId,
                BusinessDataServiceHelper.newDynamicObject("eb_templateentity").getDynamicObjectType());
        return getTemplateModel(templateDynamicObject);
    }

    /**
     * 获取 TemplateModel
     */
    private ITemplateModel getTemplateModel(DynamicObject templateDynamicObject) {
        return TemplateHelper.parseTemplateModel(templateDynamicObject);
    }
    // endregion

    /**
     * 基于选择的维度和上下维度关系来构造要下发的维度范围
     */
    public Set<Member> mergeRelation(Long modelId, String dimNumber, Set<Member> members, Set<String> dims,
                                     Map<String, String> dimMemberNumberMap, Map<String, List<String>> dimRelationMap,
                                     Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap) {
        // With no relations, or when dimNumber is not related, the input set is returned
        // unchanged.
        if (!dimRelationMap.isEmpty()) {
            if (dimRelationMap.containsKey(dimNumber)) {
                // Only related dimensions that appear among the template's page dimensions are
                // returned here.
                List<String> relationDimList =
                        DimensionRelationUtils.getRelationDimListByDimInDimNumberList(dimNumber, dims, dimRelationMap);
                if (!relationDimList.isEmpty()) {
                    for (String dim : relationDimList) {
                        // 获取对应维度已选择的成员
                        String tarMember = dimMemberNumberMap.get(dim);
                        Set<RelationMember> memberSetByRelationDim =
                                DimensionRelationUtils.getMemberSetByRelationDim(modelId, dimNumber, dim,
                                        tarMember, relationMemberMap);
                        Set<String> memberNumberSet = memberSetByRelationDim.stream()
                                .map(RelationMember::getMemberNumber).collect(Collectors.toSet());
                        members = members.stream().filter(e -> memberNumberSet.contains(e.getNumber()))
                                .collect(Collectors.toSet());
                    }
                } else {
                    // With no related page dimensions, members that appear as relation keys are
                    // kept together with every non-leaf member. Without a relation entry only
                    // non-leaf members survive, so the caller's leaf search finds nothing and it
                    // falls back.
                    Map<RelationMember, Set<RelationMember>> relationMemberSetMap = relationMemberMap.get(dimNumber);
                    if (relationMemberSetMap != null) {
                        Set<String> memberNumberSet = relationMemberSetMap.keySet().stream()
                                .map(RelationMember::getMemberNumber).collect(Collectors.toSet());
                        members = members.stream()
                                .filter(e -> memberNumberSet.contains(e.getNumber()) || !e.isLeaf())
                                .collect(Collectors.toSet());
                    } else {
                        members = members.stream().filter(e -> !e.isLeaf()).collect(Collectors.toSet());
                    }
                }
            }
        }
        return members;
    }
}
