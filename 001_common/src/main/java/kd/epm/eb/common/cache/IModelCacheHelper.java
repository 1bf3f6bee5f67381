/*
 * Declares read access to one model's structure: the model, its dimensions in dimension order, and
 * members taken either from the base tree or from a view's tree, chosen by a view id. Dataset
 * lookups narrow the dimension list to the dimensions a dataset uses and find its business model.
 * A business model maps dimension numbers to view ids, which can then be passed as viewId to the
 * member lookups.
 */
package kd.epm.eb.common.cache;

import java.util.List;
import java.util.Map;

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
     * 按 id 取维度，不存在时为 null
     */
    Dimension getDimension(Long dimensionId);

    /**
     * 体系的所有维度，按维度顺序
     */
    List<Dimension> getDimensionList();

    /**
     * 数据集的维度，按体系的维度顺序
     */
    List<Dimension> getDimensionList(Long datasetId);

    String[] getDimensionNums(Long datasetId);

    /**
     * 按范围展开成员；viewId 为空或 0 时用基准成员，否则用视图成员
     */
    List<Member> getMember(String dimNumber, Long viewId, String number, int range);

    /**
     * 按范围展开基准成员
     */
    List<Member> getMember(String dimNumber, String number, int range);

    Member getMember(String dimNumber, String number);

    /**
     * 视图里的成员（viewId 为空或 0 时为基准成员），不存在时为 null
     */
    Member getMember(String dimNumber, Long viewId, String number);

    /**
     * 维度的所有基准成员（新列表）
     */
    List<Member> getMembers(String dimNumber);

    /**
     * 视图的所有成员（新列表）；viewId 为空或 0 时为基准成员
     */
    List<Member> getMembers(Long viewId, String dimNumber);

    /**
     * 业务模型各维度所用的视图：维度编码 -> 视图 id
     */
    Map<String, Long> getViewsByBusModel(Long bizModelId);

    /**
     * 业务模型中该维度所用的视图 id，没有时为 null
     */
    default Long getViewByBusModelAndDimNumber(Long bizModelId, String dimNumber) {
        // Calls getViewsByBusModel on each use and reads one entry, so a dimension without a view
        // in that business model yields null.
        return getViewsByBusModel(bizModelId).get(dimNumber);
    }

    /**
     * Looks the id up among the base members of the dimension only.
     */
    Member getMember(String dimNumber, Long memberId);

    /**
     * 视图里的成员（viewId 为空或 0 时为基准成员），不在视图里时为 null
     */
    Member getMember(String dimNumber, Long viewId, Long memberId);

    /**
     * 数据集的维度：维度编码 -> 维度，按体系的维度顺序
     */
    Map<String, Dimension> getDimensionMap(Long datasetId);

    /**
     * 数据集所属的业务模型 id
     */
    Long getBusModelByDataSet(Long datasetId);
}
