/*
 * Default operations that add, remove and look up dimensions of a Shrek cube, plus abstract hooks
 * for updating dimensions and analysis views that implementations must supply. Creation filters
 * the requested dimensions twice: once against the cube's property names, and once per dimension
 * with existDimension. Only dimensions absent in both checks get a create command. Dropping
 * mirrors this by skipping dimensions that existDimension reports missing. Commands are built and
 * executed one dimension at a time, so an exception part way through leaves earlier commands
 * already applied.
 */
package kd.epm.eb.common.shrek.service.interfaces;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.LogStats;

public interface IShrekDimension extends IShrekVerify {
    /**
     * 创建Shrek立方体维度
     *
     * @param conn
     *            Shrek操作上下文对象
     * @param cubeNumber
     *            立方体号
     * @param dimensions
     *            维度
     * @return 创建维度结果：true:成功, false:失败
     */
    default boolean createDimension(OlapConnection conn, String cubeNumber,
        List<Dimension> dimensions) {
        verifyElement(conn);
        verifyCube(cubeNumber);
        verifyDimensions(dimensions);

        // Dimension numbers already present in the cube are fetched in one call and matched by
        // exact string. Any requested dimension listed there is left out before a command is
        // built.
        Set<String> dimNumbers = ShrekServiceFactory.SHREK_METADATA.getProperties(conn, cubeNumber, "", true);
        dimensions = dimensions.stream().filter(d -> !dimNumbers.contains(d.getNumber()))
            .collect(Collectors.toList());
        // When every requested dimension is already present, nothing is sent and the result is
        // still true.
        if (dimensions.isEmpty()) {
            return true;
        }

        MetadataCommandInfo meta = null;
        OlapCommand command = null;
        for (Dimension dimension : dimensions) {
            // Each remaining dimension is checked again with existDimension right before its
            // create command is built.
            if (!this.existDimension(conn, cubeNumber, dimension.getNumber())) {
                meta = new MetadataCommandInfo();
                meta.setAction(CommandTypes.create);
                meta.setMetadataType(MetadataTypes.Dimension);
                meta.setName(dimension.getNumber());
                meta.setOwnerUniqueName(cubeNumber);

                SysDimensionEnum sysDimensionEnum = SysDimensionEnum.getEnumByNumber(dimension.getNumber());
                // 非系统维度和内部往来维度默认成员取空成员，其余取维度编码
                if (sysDimensionEnum == null || sysDimensionEnum == SysDimensionEnum.InternalCompany) {
                    meta.setDefaultMemberName(dimension.getNoneNumber());
                } else {
                    meta.setDefaultMemberName(dimension.getNumber());
                }

                ShrekIdCodeUtils.setTraceInfo(meta, null);

                command = new OlapCommand(conn, meta);
                command.executeNonQuery();
            }
        }

        return true;
    }

    /**
     * 删除Shrek立方体维度
     *
     * @param conn
     *            Shrek操作上下文对象
     * @param cubeNumber
     *            立方体号
     * @param dimensions
     *            维度
     * @return 删除维度结果：true:成功, false:失败
     */
    default boolean dropDimension(OlapConnection conn, String cubeNumber, String... dimensions) {
        verifyElement(conn);
        verifyCube(cubeNumber);
        verifyDimensions(dimensions);

        MetadataCommandInfo meta = null;
        OlapCommand command = null;
        for (String dimension : dimensions) {
            // Dimensions the cube does not have are skipped, so asking to drop an absent one is
            // not an error. The existence check uses the name as given, while the drop command
            // uses the trimmed name.
            if (!this.existDimension(conn, cubeNumber, dimension)) {
                continue;
            }
            meta = new MetadataCommandInfo();
            meta.setAction(CommandTypes.drop);
            meta.setMetadataType(MetadataTypes.Dimension);
            meta.setName(dimension.trim());
            meta.setOwnerUniqueName(cubeNumber);

            ShrekIdCodeUtils.setTraceInfo(meta, null);

            command = new OlapCommand(conn, meta);
            command.executeNonQuery();
        }

        return true;
    }

    /**
     * 判断立方体下维号
     *
     * @param conn
     *            Shrek操作上下文对象
     * @param cubeNumber
     *            立方体号
     * @param dimension
     *            维度
     */
    default boolean existDimension(OlapConnection conn, String cubeNumber, String dimension) {
        // Parses the exist entry of the metadata lookup; a missing value or any value other than
        // true reads as false.
        return Boolean.parseBoolean(
            ShrekServiceFactory.SHREK_METADATA.getMetaData(conn, cubeNumber, dimension, false)
                .get("exist"));
    }

    /**
     * 更新Shrek立方体维度
     *
     * @param model
     *            主数据上下文缓存
     * @param conn
     *            Shrek操作上下文对象
     * @param cubeNumber
     *            立方体号
     * @param dimension
     *            维度
     * @param helper
     *            缓存处理对象
     * @param members
     *            被同步的维度成员
     * @param dataset
     *            数据集
     * @param config
     *            Shrek调优配置参数
     * @param logStats
     *            log对象
     * @param force
     *            强制同步
     */
    void updateDimension(Model model, OlapConnection conn, String cubeNumber, String dimension, IModelCacheHelper helper,
        Map<String, Member> members, Dataset dataset, ShrekConfig config, LogStats logStats, boolean force);

    // 更新分析视图维度
    void updateAnalyzeViewDimension(Model model, OlapConnection conn, Dataset dataset, String cubeNumber,
        String dimension, Long viewId, IModelCacheHelper helper,
        ShrekConfig config, LogStats logStats);

    /**
     * Has no default body, so every implementing class must provide it, just as with
     * updateDimension and updateAnalyzeViewDimension.
     */
    void dropAnalyzeDimension(OlapConnection conn, Model model, String cubeNumber, String dimension, Long viewId,
        IModelCacheHelper helper, ShrekConfig config);

}
