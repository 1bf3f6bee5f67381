/*
 * Links the dimensions of a model to the member fields of the report form, and moves the selected
 * members between those fields, a JSON string and the page cache. A preset dimension uses its
 * lowercased number as its field key. Custom dimensions take userdim1 to userdim6 in the order the
 * model cache lists them, and this mapping is rebuilt from the cache on every call. The shown
 * dimensions and the model id are read from the page cache, so "showdim" and "modelid" must be
 * cached first. getDimJson produces the "number!viewId" map that loadDimValues reads back.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ConvertUtils;

/**
 * 分析报告的维度面板：每个预置维度一个成员字段（键为维度编码小写），自定义维度按体系中的顺序用 userdim1..6；
 * 页面缓存 modelid 为体系，showdim 为要显示的维度编码（JSON），"维度编码viewId" 为所选成员的视图
 */
public class AnalyseDimShowForDimBaseCtrl {

    private static final String USER_DIM_KEY = "userdim";

    private static final int USER_DIM_COUNT = 6;

    private static final List<SysDimensionEnum> SYS_DIMS = Arrays.asList(SysDimensionEnum.Entity, SysDimensionEnum.Account,
            SysDimensionEnum.BudgetPeriod, SysDimensionEnum.Version, SysDimensionEnum.DataType, SysDimensionEnum.ChangeType,
            SysDimensionEnum.Currency, SysDimensionEnum.Metric, SysDimensionEnum.AuditTrail, SysDimensionEnum.InternalCompany);

    /**
     * Every field key the panel can hold, in this order: the ten preset keys, then userdim1 to
     * userdim6, sixteen in all. setDimCtrlVisible hides whichever of these are not shown.
     */
    public static final List<String> ALL_DIM_KEYS;

    static {
        // Sized for the ten preset dimensions plus the six custom slots.
        List<String> keys = new ArrayList<>(SYS_DIMS.size() + USER_DIM_COUNT);
        SYS_DIMS.forEach(dim -> keys.add(dim.getNumber().toLowerCase()));
        for (int i = 1; i <= USER_DIM_COUNT; i++) {
            keys.add(USER_DIM_KEY + i);
        }
        ALL_DIM_KEYS = Collections.unmodifiableList(keys);
    }

    /**
     * 显示的维度都已选成员
     */
    public boolean checkDimHasValue(IDataModel model, AbstractFormPlugin plugin) {
        // With no cached showdim the list is empty and the method returns true.
        for (String dim : getShowDims(plugin)) {
            if (model.getValue(getDimKey(plugin, dim)) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按维度值（维度编码 -> "成员编码!视图id"）给维度字段赋值，并缓存视图
     */
    public void loadDimValues(AbstractFormPlugin plugin, IDataModel model, Map<String, String> dimValues) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId(plugin));
        dimValues.forEach((dim, value) -> {
            String key = getDimKey(plugin, dim);
            // A value "1001!123" gives member number "1001" and view id "123". A value without "!"
            // sets only the member and passes null, which removes the cached view.
            String[] parts = value.split("!");
            // A member is set only when the dimension has a field, exists in the model cache and
            // has a member with that number. Any other entry is skipped without notice.
            Member member = key == null || modelCache.getDimension(dim) == null ? null : modelCache.getMember(dim, parts[0]);
            if (member != null) {
                model.setValue(key, member.getId());
                cacheDimViewId(plugin, dim, parts.length > 1 ? ConvertUtils.toLong(parts[1]) : null);
            }
        });
    }

    /**
     * 显示的维度所选成员：维度编码 -> "成员编码!视图id"
     */
    public String getDimJson(AbstractFormPlugin plugin, IDataModel model) {
        // The LinkedHashMap keeps the showdim order in the JSON.
        Map<String, String> dimValues = new LinkedHashMap<>(16);
        for (String dim : getShowDims(plugin)) {
            DynamicObject member = (DynamicObject) model.getValue(getDimKey(plugin, dim));
            if (member != null) {
                Long viewId = getDimViewId(plugin, dim);
                // A missing view is written as 0, so member 1001 with no cached view gives
                // "1001!0".
                dimValues.put(dim, member.getString("number") + "!" + (viewId == null ? 0L : viewId));
            }
        }
        return SerializationUtils.toJsonString(dimValues);
    }

    /**
     * 只显示要显示的维度的字段
     */
    public void setDimCtrlVisible(AbstractFormPlugin plugin) {
        List<String> shown = new ArrayList<>(16);
        getShowDims(plugin).forEach(dim -> shown.add(getDimKey(plugin, dim)));
        // Starts from all sixteen keys and removes the shown ones, so every field that is not
        // shown is hidden.
        List<String> hidden = new ArrayList<>(ALL_DIM_KEYS);
        hidden.removeAll(shown);
        plugin.getView().setVisible(true, shown.toArray(new String[0]));
        plugin.getView().setVisible(false, hidden.toArray(new String[0]));
    }

    public Long getDimViewId(AbstractFormPlugin plugin, String dim) {
        // A view is stored under the dimension number followed by "viewId", so dimension X uses
        // the key "XviewId".
        return ConvertUtils.toLong(plugin.getPageCache().get(dim + "viewId"));
    }

    public void cacheDimViewId(AbstractFormPlugin plugin, String dim, Long viewId) {
        if (viewId == null) {
            plugin.getPageCache().remove(dim + "viewId");
        } else {
            plugin.getPageCache().put(dim + "viewId", viewId.toString());
        }
    }

    /**
     * 维度字段对应的维度编码，不是维度字段时为 null
     */
    public String getCurrentDimNumber(AbstractFormPlugin plugin, String key) {
        // A preset field matches on the lowercased number, and the number is returned in its enum
        // case.
        for (SysDimensionEnum dim : SYS_DIMS) {
            if (dim.getNumber().toLowerCase().equals(key)) {
                return dim.getNumber();
            }
        }
        // A custom field is resolved through the same userdim mapping that getDimKey uses, so both
        // stay consistent.
        for (Map.Entry<String, String> entry : getUserDimNumKeyMapping(plugin).entrySet()) {
            if (entry.getValue().equals(key)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 自定义维度编码 -> 维度字段
     */
    public Map<String, String> getUserDimNumKeyMapping(AbstractFormPlugin plugin) {
        Map<String, String> mapping = new HashMap<>(USER_DIM_COUNT);
        for (Dimension dimension : ModelCacheContext.getOrCreate(getModelId(plugin)).getDimensionList()) {
            // Only dimensions that SysDimensionEnum does not know count as custom, and a seventh
            // or later custom dimension gets no field. For example, custom dimensions A then B in
            // cache order give A to userdim1 and B to userdim2.
            if (SysDimensionEnum.getEnumByNumber(dimension.getNumber()) == null && mapping.size() < USER_DIM_COUNT) {
                mapping.put(dimension.getNumber(), USER_DIM_KEY + (mapping.size() + 1));
            }
        }
        return mapping;
    }

    /**
     * 维度的字段
     */
    String getDimKey(AbstractFormPlugin plugin, String dim) {
        // Returns null for a custom dimension that has no slot.
        return SysDimensionEnum.getEnumByNumber(dim) != null ? dim.toLowerCase() : getUserDimNumKeyMapping(plugin).get(dim);
    }

    private List<String> getShowDims(AbstractFormPlugin plugin) {
        String showDims = plugin.getPageCache().get("showdim");
        // If showdim is not cached, no dimension is treated as shown.
        return showDims == null ? Collections.emptyList() : SerializationUtils.fromJsonStringToList(showDims, String.class);
    }

    private Long getModelId(AbstractFormPlugin plugin) {
        // The model cache is built from this id, so every method that reads dimensions or members
        // depends on "modelid" being in the page cache.
        return ConvertUtils.toLong(plugin.getPageCache().get("modelid"));
    }
}
