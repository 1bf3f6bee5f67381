/*
 * Loads one eb_dataset object by id through the platform's cache-backed single load.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据集服务
 */
public class DatasetServiceHelper {

    public static DynamicObject loadDatasets(Long datasetId) {
        return BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset");
    }
}
