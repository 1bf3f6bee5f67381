/*
 * Default operations that create, drop and inspect Shrek cubes, their measures and their
 * partitions. Each builds one MetadataCommandInfo with an action, a metadata type and names, and
 * runs it through an OlapCommand on the given connection. Create and drop methods run the
 * inherited verify checks first and attach trace info before execution. Exceptions from
 * executeNonQuery are not caught here, so a boolean result of true only means the command
 * returned.
 */
package kd.epm.eb.common.shrek.service.interfaces;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.OlapDataTypes;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

public interface IShrekCube extends IShrekVerify {
    /**
     * 判断Shrek立方体是否存在
     *
     * @param conn
     *            Shrek操作上下文对象
     * @param cubeName
     *            立方体号
     * @return 是否存在
     */
    default boolean existCube(OlapConnection conn, String cubeName) {
        // Reads the exist entry of the metadata lookup. Boolean.parseBoolean yields false for null
        // or for any value other than true (ignoring case), so a missing entry reads as a missing
        // cube.
        return Boolean
                .parseBoolean(ShrekServiceFactory.SHREK_METADATA.exitCube(conn, cubeName, false).get("exist"));
    }

    /**
     * 创建Shrek立方体 <br>
     *
     * @param conn
     *            Shrek操作上下文对象
     * @param model
     *            主数据上下文缓存
     * @param dataset
     *            数据集
     * @return 立方体号
     */
    default String createCube(OlapConnection conn, Model model, Dataset dataset) {
        verify(conn);
        verifyModel(model);
        verifyDataset(dataset);

        // The cube number is derived from the dataset and returned, so callers can address the new
        // cube in later measure and dimension commands.
        String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.create);
        meta.setMetadataType(MetadataTypes.Cube);
        meta.setName(cubeNumber);
        meta.getProperties().set("caption", ShrekOlapUtils.getCubeCaption(model, dataset));

        ShrekIdCodeUtils.setTraceInfo(meta, null);

        OlapCommand command = new OlapCommand(conn, meta);
        command.executeNonQuery();

        return cubeNumber;
    }

    /**
     * 创建Shrek立方体指标 <br>
     *
     * @param conn
     *            Shrek操作上下文对象
     * @param cubeNumber
     *            立方体号
     * @return 创建立方体结果：true:成功, false:失败
     */
    default boolean createMeasure(OlapConnection conn, String cubeNumber) {
        // Uses FMONEY as the measure code when none is given.
        return createMeasure(conn, cubeNumber, "FMONEY");
    }

    /**
     * 创建Shrek立方体指标 <br>
     *
     * @param conn
     *            Shrek操作上下文对象
     * @param cubeNumber
     *            立方体号
     * @param measure
     *            立方体指标编码
     * @return 创建立方体结果：true:成功, false:失败
     */
    default boolean createMeasure(OlapConnection conn, String cubeNumber, String measure) {
        verify(conn);
        verifyCube(cubeNumber);
        verifyMeasure(measure);

        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.create);
        meta.setMetadataType(MetadataTypes.Measure);
        // The measure name is trimmed, while the cube number is used as passed for the owner.
        meta.setName(measure.trim());
        meta.setOwnerUniqueName(cubeNumber);
        meta.setDataType(OlapDataTypes.object);

        ShrekIdCodeUtils.setTraceInfo(meta, null);

        OlapCommand command = new OlapCommand(conn, meta);
        command.executeNonQuery();

        return true;
    }

    /**
     * 删除Shrek立方体 <br>
     *
     * @param conn
     *            Shrek操作上下文对象
     * @param cubeNumber
     *            立方体号
     * @return 删除立方体结果：true:成功, false:失败
     */
    default boolean dropCube(OlapConnection conn, String cubeNumber) {
        verify(conn);
        verifyCube(cubeNumber);

        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.drop);
        meta.setMetadataType(MetadataTypes.Cube);
        meta.setName(cubeNumber.trim());

        ShrekIdCodeUtils.setTraceInfo(meta, null);

        OlapCommand command = new OlapCommand(conn, meta);
        command.executeNonQuery();

        return true;
    }

    /**
     * 创建Shrek立方体数据分区 <br>
     *
     * @param conn
     *            Shrek操作上下文对象
     * @param cubeNumber
     *            立方体号
     * @param dimNumbers
     *            动态分区维度号
     * @return 创建分区结果：true:成功, false:失败
     */
    default boolean createPartition(OlapConnection conn, String cubeNumber, String... dimNumbers) {
        // Sends a repair action for the Partition metadata type, owned by the cube, with the given
        // dimension numbers as partitions. It runs no verify step and sets no trace info before
        // executing.
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setMetadataType(MetadataTypes.Partition);
        meta.setAction(CommandTypes.repair);
        meta.setOwnerUniqueName(cubeNumber);
        meta.addPartitions(dimNumbers);

        OlapCommand command = new OlapCommand(conn, meta);
        command.executeNonQuery();

        return true;
    }


}
