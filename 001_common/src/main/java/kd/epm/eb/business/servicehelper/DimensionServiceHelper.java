package kd.epm.eb.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度服务
 */
public class DimensionServiceHelper {

    private static final String USER_DEFINED_MEMBER_ENTITY = "epm_userdefinedmembertree";

    /**
     * 维度成员所在的实体：系统维度各有其实体，其余为自定义维度成员
     */
    public static String getMemberKeyByDimNum(String dimNumber) {
        SysDimensionEnum sysDimension = SysDimensionEnum.getEnumByNumber(dimNumber);
        return sysDimension == null ? USER_DEFINED_MEMBER_ENTITY : sysDimension.getMemberTreemodel();
    }

    public static DynamicObject queryDimensionByNumber(Long modelId, String fields, String dimNumber) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "=", dimNumber);
        return QueryServiceHelper.queryOne("epm_dimension", fields, filter.toArray());
    }
}
