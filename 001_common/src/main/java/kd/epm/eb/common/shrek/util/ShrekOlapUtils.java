/*
 * Small helpers for OLAP connections and cubes: a close that ignores null, cube numbers taken from
 * the model or from the dataset, and a caption built from both names.
 */
package kd.epm.eb.common.shrek.util;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;

public class ShrekOlapUtils {

    public static void close(OlapConnection conn) {
        if (conn != null) {
            conn.Close();
        }
    }

    /**
     * EB 体系一个体系一个立方体
     */
    public static String getCubeNumber(Model model) {
        return model.getCubeNumber();
    }

    /**
     * 其他体系一个数据集一个立方体
     */
    public static String getCubeNumber(Dataset dataset) {
        return dataset.getNumber();
    }

    /**
     * Joins the two names with a hyphen, e.g. model Budget and dataset Cost give "Budget-Cost".
     */
    public static String getCubeCaption(Model model, Dataset dataset) {
        return model.getName() + "-" + dataset.getName();
    }
}
