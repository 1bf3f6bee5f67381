/*
 * Opens an OLAP connection to a model's cube through the shared ConnectionManager. It uses the
 * model's data source and the cube number that ShrekOlapUtils reads from the model.
 */
package kd.epm.eb.common.shrek.controller;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * EB 体系的 Shrek 连接：连到体系的立方体
 */
public class EbShrekOlapServiceHelper {

    /**
     * 打开的连接，调用方关闭
     */
    public static OlapConnection getConnection(Model model) {
        ConnectionManager manager = ConnectionManager.getInstance();
        return manager.openConnection(manager.getDataSource(model), ShrekOlapUtils.getCubeNumber(model));
    }
}
