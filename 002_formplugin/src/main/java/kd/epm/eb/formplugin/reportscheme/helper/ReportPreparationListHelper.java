/*
 * Decides which template and organization pairs a scheme's report list may show. The get methods
 * read the scheme's organization and template entries and parse each template's data JSON.
 * entityIdQuoteInTemplate and getQuoteTemplateIdSetInPageDim supply the viewpoint and page
 * organization facts. canAddReportProcess checks those facts for one template and organization at
 * a time, together with per-template ranges and a path cache passed in by the caller.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 报表编制列表：编报方案的组织（分录 entityentry）与模板（分录 templateentry），模板在视点中引用的组织、
 * 模板的组织范围
 */
public class ReportPreparationListHelper {

    private static final String ENTITY = SysDimensionEnum.Entity.getNumber();

    /**
     * 方案的组织及其所有下级组织
     */
    public Set<Long> getEntityTreeIdSet(Long modelId, Long schemeId, long bizRangeId, Long orgViewId) {
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_rptscheme", "entityentry.entity entity",
                new QFilter("id", "=", schemeId).toArray())) {
            // A zero organization is skipped, and overlapping subtrees are added only once because
            // the set drops duplicates.
            if (row.getLong("entity") != 0L) {
                ids.addAll(BgTaskExecuteHelper.getOrgAndChildren(row.getLong("entity")));
            }
        }
        return ids;
    }

    /**
     * 方案的模板；视点中引用了组织的模板，其引用的（方案内的）组织放入 entityIdQuoteInTemplate
     */
    public Set<Long> getTemplateTreeIdSet(Long modelId, Long schemeId, Long orgViewId, Set<Long> entityIds,
                                          Map<Long, Set<Long>> entityIdQuoteInTemplate) {
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_rptscheme", "templateentry.template template",
                new QFilter("id", "=", schemeId).toArray())) {
            if (row.getLong("template") != 0L) {
                ids.add(row.getLong("template"));
            }
        }
        entityIdQuoteInTemplate(ids, null, schemeId, orgViewId, modelId).forEach((template, entities) -> {
            // retainAll changes the returned sets in place, keeping only quoted organizations that
            // are in entityIds. A template whose quotes all fall outside stays in the map with an
            // empty set, so canAddReportProcess then rejects it for every organization.
            entities.retainAll(entityIds);
            entityIdQuoteInTemplate.put(template, entities);
        });
        return ids;
    }

    /**
     * 模板 id -> 模板视点中引用的组织 id；没有引用组织的模板不在其中
     */
    public Map<Long, Set<Long>> entityIdQuoteInTemplate(Set<Long> templateIds, IModelCacheHelper modelCacheHelper,
                                                        Long schemeId, Long orgViewId, Long modelId) {
        Map<Long, Set<Long>> quotes = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_templateentity", "id,data",
                new QFilter("id", "in", templateIds).toArray())) {
            for (IViewPointDimensionEntry entry : parse(row).getViewpointmembentry()) {
                // Only viewpoint entries on the organization dimension that have a member count;
                // other viewpoint dimensions are ignored.
                if (ENTITY.equals(entry.getDimension().getNumber()) && entry.getMember() != null) {
                    quotes.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(4)).add(entry.getMember().getId());
                }
            }
        }
        return quotes;
    }

    /**
     * 模型中页面维度有组织的模板（组织在报表上选择，不受视点引用限制）
     */
    public Set<Long> getQuoteTemplateIdSetInPageDim(IModelCacheHelper modelCacheHelper, Long modelId) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_templateentity", "id,data",
                new QFilter("model", "=", modelId).toArray())) {
            for (IPageDimensionEntry entry : parse(row).getPagemembentry()) {
                // A template is added once however many organization page entries it has, since
                // the set drops duplicates.
                if (ENTITY.equals(entry.getDimension().getNumber())) {
                    ids.add(row.getLong("id"));
                }
            }
        }
        return ids;
    }

    /**
     * 报表能否列出：视点引用了组织的模板（页面维度没有组织）只用于所引用的组织；设置了组织范围的模板只用于范围内的
     * 组织及其下级组织（组织及上级组织按组织 id 缓存在 entityRangeCache）
     */
    public boolean canAddReportProcess(Map<Long, Set<Object>> templateEntityRangeMap, Long templateId, Long entityId,
                                       Set<Long> quoteTemplateIdSetInPageDim, Map<Long, Set<Long>> entityIdQuoteInTemplate,
                                       IModelCacheHelper modelCacheHelper, Long orgViewId,
                                       Map<String, List<Member>> entityRangeCache) {
        // A viewpoint quote decides alone unless the organization is also a page dimension; in
        // that case the range check below applies.
        if (entityIdQuoteInTemplate.containsKey(templateId) && !quoteTemplateIdSetInPageDim.contains(templateId)) {
            return entityIdQuoteInTemplate.get(templateId).contains(entityId);
        }
        Set<Object> range = templateEntityRangeMap.get(templateId);
        // No range, or an empty one, allows every organization.
        if (range == null || range.isEmpty()) {
            return true;
        }
        List<Member> path = entityRangeCache.computeIfAbsent(String.valueOf(entityId), k -> {
            List<Member> members = new ArrayList<>(8);
            Member member = modelCacheHelper.getMember(ENTITY, entityId);
            if (member != null) {
                // Example: A!A01!A0101 is split at ! into A, A01 and A0101, each looked up by
                // number. An organization that is not found gives an empty path and is then
                // rejected.
                for (String number : member.getLongNumber().split("!")) {
                    members.add(modelCacheHelper.getMember(ENTITY, number));
                }
            }
            return members;
        });
        // Range values go through IDUtils.toLong before comparing, and a match on any path member
        // passes, e.g. a range holding the id of A admits A0101.
        return path.stream().anyMatch(m -> range.stream().anyMatch(r -> IDUtils.toLong(r).equals(m.getId())));
    }

    private ITemplateModel parse(DynamicObject template) {
        String data = template.getString("data");
        // Empty data is parsed as {} rather than passed on.
        return TemplateModelJSONUtil.parseITemplateModel(StringUtils.isEmpty(data) ? "{}" : data);
    }
}
