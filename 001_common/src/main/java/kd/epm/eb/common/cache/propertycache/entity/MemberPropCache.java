/*
 * Reads custom property values, and the members assigned to them, from the database on each call;
 * the instance keeps only the model id. A value can be found from a long number of the form
 * dimension!property!value or from its id. The members carrying a value are resolved against a
 * freshly loaded model cache.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * 成员自定义属性缓存
 */
public class MemberPropCache {

    private final Long modelId;

    public MemberPropCache(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * @param longNumber 维度编码!属性编码!属性值编码
     * @return 属性值，不存在时为 null
     */
    public static CustomPropertyValue getCustomPropertyValue(Long modelId, String longNumber) {
        // The long number needs at least three parts separated by "!"; e.g. Entity!Region!East
        // gives dimension Entity, property Region and value East. Fewer parts throw
        // ArrayIndexOutOfBoundsException.
        String[] numbers = longNumber.split("!");
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension.number", "=", numbers[0]);
        filter.and("number", "=", numbers[1]);
        DynamicObject prop = QueryServiceHelper.queryOne("eb_customproperty", "id", filter.toArray());
        if (prop == null) {
            return null;
        }
        QFilter valueFilter = new QFilter("property", "=", prop.getLong("id"));
        valueFilter.and("number", "=", numbers[2]);
        DynamicObject value = QueryServiceHelper.queryOne("eb_custompropertyvalue", "id,number", valueFilter.toArray());
        // setProp is not called on the value built here, unlike in getPropertyValue.
        return value == null ? null : new CustomPropertyValue(value.getLong("id"), value.getString("number"), numbers[0]);
    }

    /**
     * 按 id 读取属性值，带出所属属性；不存在时为 null
     */
    public CustomPropertyValue getPropertyValue(Long valueId) {
        DynamicObject value = QueryServiceHelper.queryOne("eb_custompropertyvalue",
                "id,number,property.id propid,property.number propnumber,property.dimension.number dimnumber",
                new QFilter("id", "=", valueId).toArray());
        if (value == null) {
            return null;
        }
        // The dimension number comes from the dimension of the value's property.
        CustomPropertyValue propertyValue = new CustomPropertyValue(value.getLong("id"), value.getString("number"), value.getString("dimnumber"));
        propertyValue.setProp(new CustomProperty(value.getLong("propid"), value.getString("propnumber")));
        return propertyValue;
    }

    /**
     * 设置了该属性值的成员，按属性值分配的顺序
     */
    public static List<Member> getMembersByPropValues(Long modelId, CustomPropertyValue propertyValue) {
        if (propertyValue == null) {
            return Collections.emptyList();
        }
        // Builds a full model cache on each call; a missing model, or a dimension number the model
        // lacks, leads to a NullPointerException.
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(propertyValue.getDimensionNumber());
        List<Member> members = new ArrayList<>(10);
        QFilter[] filters = new QFilter("propertyvalue", "=", propertyValue.getId()).toArray();
        for (DynamicObject row : QueryServiceHelper.query("eb_memberpropertyvalue", "member", filters)) {
            // Assignment rows hold base member ids; rows whose member is not in the dimension's
            // base tree are skipped.
            Member member = dimension.getMember(row.getLong("member"));
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }
}
