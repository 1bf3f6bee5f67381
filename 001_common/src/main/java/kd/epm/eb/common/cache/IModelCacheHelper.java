package kd.epm.eb.common.cache;

import java.util.List;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 体系缓存：体系、维度、成员、视图
 */
public interface IModelCacheHelper {

    Model getModelobj();

    Dimension getDimension(String dimNumber);

    /**
     * 数据集的维度，按体系的维度顺序
     */
    List<Dimension> getDimensionList(Long datasetId);

    String[] getDimensionNums(Long datasetId);

    /**
     * 按范围展开成员；viewId 为空或 0 时用基准成员，否则用视图成员
     */
    List<Member> getMember(String dimNumber, Long viewId, String number, int range);
}
