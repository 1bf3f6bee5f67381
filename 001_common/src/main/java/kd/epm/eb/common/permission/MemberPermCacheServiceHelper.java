/*
 * Builds a permission lookup that fetches the read ids of each requested dimension once. Member
 * checks are then answered from that map and the model cache.
 */
package kd.epm.eb.common.permission;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 成员读权限：维度没有授权行时不控制（都有权限），否则只有授权给当前用户的成员有权限
 */
public class MemberPermCacheServiceHelper {

    public static IMemberPermCache build(Long userId, Long modelId, Long bizModelId, String[] dimNumbers) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // A dimension missing from dimNumbers maps to null, so its members are never reported as
        // lacking permission.
        Map<String, Set<Long>> readIds = new HashMap<>(dimNumbers.length);
        for (String dimNumber : dimNumbers) {
            readIds.put(dimNumber, DimMembPermHelper.getReadPermMembIds(dimNumber, modelId, bizModelId, true));
        }
        return new IMemberPermCache() {
            @Override
            public boolean isNoperm(String dimNumber, String memberNumber) {
                Set<Long> ids = readIds.get(dimNumber);
                Member member = ids == null ? null : modelCache.getMember(dimNumber, memberNumber);
                // Null ids means unrestricted, so the result is false. Otherwise a member absent
                // from the cache counts as no permission, as does one whose id is not in the set.
                return ids != null && (member == null || !ids.contains(member.getId()));
            }

            @Override
            public boolean isNoperm(Long dimId, String memberNumber) {
                // An unknown dimension id yields false, so the member is treated as permitted.
                Dimension dimension = modelCache.getDimension(dimId);
                return dimension != null && isNoperm(dimension.getNumber(), memberNumber);
            }
        };
    }
}
