/*
 * Resolves auxiliary accounting values for voucher rows. getFlexKey takes the item code out of a
 * property path, and getFlexProp loads the matching bd_flexproperty definitions. getAssistData
 * uses those definitions and the rows' auxiliary accounting objects to load base data and copy
 * chosen properties into each row.
 */
package kd.epm.eb.common.utils.obj;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证分录辅助核算（entries.assgrp）取数工具。
 * 属性路径 entries.assgrp.[辅助项编码].[基础资料属性]，辅助项定义取自 bd_flexproperty：
 * number 辅助项编码，flexfield 辅助核算对象上的字段，valuesource 基础资料实体。
 */
public class ObjectVoucherUtils {

    /**
     * Prefix of property paths under the auxiliary accounting object; the segment after it is the
     * item code.
     */
    private static final String ASSGRP_PREFIX = "entries.assgrp.";

    /**
     * Row key under which each row holds its auxiliary accounting object.
     */
    private static final String ASSGRP = "entries.assgrp";

    private static final ObjectVoucherUtils instance = new ObjectVoucherUtils();

    public static ObjectVoucherUtils get() {
        return instance;
    }

    /**
     * 取属性路径中的辅助项编码，非辅助核算路径返回 null
     */
    public static String getFlexKey(String prop) {
        if (prop == null || !prop.startsWith(ASSGRP_PREFIX)) {
            return null;
        }
        // For "entries.assgrp.001.name" this yields "001"; "entries.assgrp." alone gives an empty
        // code and therefore null.
        String flexKey = prop.substring(ASSGRP_PREFIX.length());
        int index = flexKey.indexOf('.');
        if (index >= 0) {
            flexKey = flexKey.substring(0, index);
        }
        return flexKey.isEmpty() ? null : flexKey;
    }

    /**
     * 按辅助项编码取辅助项定义
     */
    public static Map<String, DynamicObject> getFlexProp(Set<String> flexNumbers) {
        Map<String, DynamicObject> flexPropMap = Maps.newLinkedHashMap();
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_flexproperty", "id,number,flexfield,valuesource",
                new QFilter[]{new QFilter("number", "in", flexNumbers)});
        for (DynamicObject col : cols) {
            flexPropMap.put(col.getString("number"), col);
        }
        return flexPropMap;
    }

    /**
     * 按行的辅助核算对象回填 entries.assgrp.[编码].[属性] 的值
     */
    public void getAssistData(List<Map<String, Object>> propValues, Set<String> flexProps,
            Map<String, DynamicObject> flexPropMap, Map<Long, DynamicObject> assist,
            Map<String, Map<String, String>> extFlexProps) {
        // Nothing is filled when there are no rows, no auxiliary objects or no property mapping.
        if (propValues.isEmpty() || assist.isEmpty() || extFlexProps == null) {
            return;
        }
        for (String flexNumber : flexProps) {
            DynamicObject flexProp = flexPropMap.get(flexNumber);
            // extProps maps each property of the base-data entity to the row key that receives its
            // value.
            Map<String, String> extProps = extFlexProps.get(flexNumber);
            if (flexProp == null || extProps == null || extProps.isEmpty()) {
                continue;
            }
            String flexField = flexProp.getString("flexfield");
            Set<Long> ids = Sets.newHashSet();
            for (DynamicObject assgrp : assist.values()) {
                // Collects the distinct base-data ids that this item's field references across all
                // auxiliary objects, so one query per item serves every row.
                Long id = getValueId(assgrp.get(flexField));
                if (id != null) {
                    ids.add(id);
                }
            }
            if (ids.isEmpty()) {
                continue;
            }
            Map<Long, DynamicObject> baseData = Maps.newHashMap();
            DynamicObjectCollection cols = QueryServiceHelper.query(flexProp.getString("valuesource"),
                    "id," + String.join(",", extProps.keySet()), new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject col : cols) {
                baseData.put(col.getLong("id"), col);
            }
            for (Map<String, Object> row : propValues) {
                Object assgrpValue = row.get(ASSGRP);
                if (!(assgrpValue instanceof DynamicObject)) {
                    continue;
                }
                // A row's value is matched to a loaded auxiliary object by id; rows that have
                // none, or whose base data was not found, are left unchanged.
                DynamicObject assgrp = assist.get(((DynamicObject) assgrpValue).getLong("id"));
                DynamicObject data = assgrp == null ? null : baseData.get(getValueId(assgrp.get(flexField)));
                if (data == null) {
                    continue;
                }
                for (Map.Entry<String, String> extProp : extProps.entrySet()) {
                    row.put(extProp.getValue(), data.get(extProp.getKey()));
                }
            }
        }
    }

    private static Long getValueId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            long id = ((Number) value).longValue();
            // A zero id counts as no reference.
            return id == 0L ? null : id;
        }
        return null;
    }
}
