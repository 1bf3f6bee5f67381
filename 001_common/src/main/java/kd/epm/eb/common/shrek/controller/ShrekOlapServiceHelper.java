/*
 * Gets an OLAP connection for a model and dataset from the shared ConnectionManager and opens it
 * before returning it.
 */
package kd.epm.eb.common.shrek.controller;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.ConnectionManager;

/**
 * Shrek 连接：按体系类型连到体系或数据集的立方体
 */
public class ShrekOlapServiceHelper {

    /**
     * 打开的连接，调用方关闭
     */
    public static OlapConnection getConnection(Model model, Dataset dataset) {
        OlapConnection conn = ConnectionManager.getInstance().getConnection(model, dataset);
        // Open is called here, so a failure to connect surfaces in this method rather than at
        // first use.
        conn.Open();
        return conn;
    }
}
