/*
 * Looks up the dataset of an account member in epm_accountmembertree by its id, and returns 0
 * instead of null when no row matches.
 */
package kd.epm.eb.business.adjust;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 调整调剂单公共方法
 */
public class AdjustHelper {

    /**
     * 科目所属的数据集，科目不存在时为 0
     */
    public static Long getDatasetId(Long accountId) {
        DynamicObject account = QueryServiceHelper.queryOne("epm_accountmembertree", "dataset",
                new QFilter("id", "=", accountId).toArray());
        return account == null ? 0L : account.getLong("dataset");
    }
}
