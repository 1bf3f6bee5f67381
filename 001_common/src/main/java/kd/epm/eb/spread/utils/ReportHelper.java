/*
 * Reads the dimension relations configured for a report process's model and business model and
 * folds them into lookup maps. process loads those two ids, and relations queries the matching
 * relation rows. Each public method then records every relation from both sides. The member-level
 * method can also filter members by id through the model cache.
 */
package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;

/**
 * 报表流程所在业务模型的维度关联（eb_dimensionrelation：主维度 maindim、关联维度 reldim 及成员对
 * entryentity.mainmember / entryentity.relmember），两个方向都可查
 */
public class ReportHelper {

    /**
     * 维度 -> 与它关联的维度
     */
    public static Map<String, List<String>> getDimRelationMap(IFormView view, Long reportProcessId) {
        // Each row adds each dimension to the other's list, so a row A-B yields {A:[B], B:[A]}. A
        // repeated row repeats the entries, because lists do not deduplicate.
        Map<String, List<String>> dimRelations = new HashMap<>(16);
        for (DynamicObject relation : relations(process(reportProcessId), "maindim,reldim")) {
            dimRelations.computeIfAbsent(relation.getString("maindim"), k -> new ArrayList<>(4)).add(relation.getString("reldim"));
            dimRelations.computeIfAbsent(relation.getString("reldim"), k -> new ArrayList<>(4)).add(relation.getString("maindim"));
        }
        return dimRelations;
    }

    /**
     * 维度 -> 它的成员 -> 与之关联的（其他维度的）成员；给了可选成员 id 的维度只取这些成员
     */
    public static Map<String, Map<RelationMember, Set<RelationMember>>> getDimMemRelationMap(IFormView view, Long reportProcessId,
                                                                                           Map<String, Set<Long>> dimMemberIds) {
        DynamicObject process = process(reportProcessId);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(process.getLong("model"));
        Map<String, Map<RelationMember, Set<RelationMember>>> result = new HashMap<>(16);
        // Entry fields are aliased so that each row's member numbers can be read as mainmember and
        // relmember.
        for (DynamicObject pair : relations(process, "maindim,reldim,entryentity.mainmember mainmember,entryentity.relmember relmember")) {
            RelationMember main = new RelationMember(pair.getString("maindim"), pair.getString("mainmember"));
            RelationMember rel = new RelationMember(pair.getString("reldim"), pair.getString("relmember"));
            // A pair is kept only when both sides pass. With ids {A:{10}}, the pair A:m1-B:n1 is
            // kept if m1's cached id is 10, because B has no id filter.
            if (selected(modelCache, main, dimMemberIds) && selected(modelCache, rel, dimMemberIds)) {
                result.computeIfAbsent(main.getDimNumber(), k -> new HashMap<>(16)).computeIfAbsent(main, k -> new HashSet<>(4)).add(rel);
                // Recorded in reverse as well, so the related member can also look up the main
                // member.
                result.computeIfAbsent(rel.getDimNumber(), k -> new HashMap<>(16)).computeIfAbsent(rel, k -> new HashSet<>(4)).add(main);
            }
        }
        return result;
    }

    private static boolean selected(IModelCacheHelper modelCache, RelationMember member, Map<String, Set<Long>> dimMemberIds) {
        Set<Long> ids = dimMemberIds.get(member.getDimNumber());
        Member cached = modelCache.getMember(member.getDimNumber(), member.getMemberNumber());
        // && binds tighter than ||. A dimension without an id set accepts any member, even one
        // missing from the cache. A listed dimension needs a cached member whose id is in the set.
        return ids == null || cached != null && ids.contains(cached.getId());
    }

    /**
     * 报表流程的体系 model 与业务模型 bizmodel，不存在时为空
     */
    private static DynamicObject process(Long reportProcessId) {
        // queryOne gives null when no process has this id; bizmodel is the business model reached
        // through the template's dataset.
        return QueryServiceHelper.queryOne("eb_reportprocess", "model,template.dataset.businessmodel bizmodel",
                new QFilter("id", "=", reportProcessId).toArray());
    }

    private static List<DynamicObject> relations(DynamicObject process, String select) {
        // No process means no relations, so an empty list is returned.
        if (process == null) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("model", "=", process.getLong("model"));
        filter.and("bizmodel", "=", process.getLong("bizmodel"));
        return QueryServiceHelper.query("eb_dimensionrelation", select, filter.toArray());
    }
}
