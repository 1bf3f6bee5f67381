/*
 * Parses template JSON into a template model. parseITemplateModel reads page entries, viewpoint
 * entries, metric styles, area settings and dimension views in that order. It uses rows to turn
 * each array into a list of objects, and dimension and member to build the nested objects. Results
 * go into private holder classes whose getters hand out the same lists and map that parsing
 * filled. A missing array or views object leaves the matching collection empty rather than null.
 */
package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 模板 JSON（eb_templateentity.data）解析：
 * {"modelId", "pagemembentry": [{"dimension": {"number"}, "members": [{"number", "scope"}]}],
 * "viewpointmembentry": [{"dimension": {"number"}, "member": {"number"}}],
 * "metricCellStyleInfo": [{"metricNumber", "fm"}], "dimemsionViews": {维度编码: 视图 id},
 * "areaRanges": [{"areaRange", "rowdims", "coldims", "startPosition", "floatInfos", "floatOnWhere"}]}；
 * 成员范围缺省为仅成员本身
 */
public class TemplateModelJSONUtil {

    /**
     * Leaves the base info null, so getTemplateBaseInfo on the result returns null.
     */
    public static ITemplateModel parseITemplateModel(String json) {
        return parseITemplateModel(json, null);
    }

    /**
     * baseInfo is stored by reference without being compared to the JSON contents.
     */
    public static ITemplateModel parseITemplateModel(String json, BgTemplate baseInfo) {
        JSONObject obj = JSON.parseObject(json);
        TemplateModel model = new TemplateModel();
        model.baseInfo = baseInfo;
        // Null when the JSON has no modelId, because getLong returns a boxed value.
        model.modelId = obj.getLong("modelId");
        for (JSONObject entry : rows(obj, "pagemembentry")) {
            PageEntry page = new PageEntry();
            page.dimension = dimension(entry.getJSONObject("dimension"));
            // Members keep their JSON order, and an entry without a members array gets an empty
            // list.
            rows(entry, "members").forEach(m -> page.members.add(member(m)));
            model.pages.add(page);
        }
        for (JSONObject entry : rows(obj, "viewpointmembentry")) {
            ViewPointEntry viewPoint = new ViewPointEntry();
            viewPoint.dimension = dimension(entry.getJSONObject("dimension"));
            viewPoint.member = member(entry.getJSONObject("member"));
            model.viewPoints.add(viewPoint);
        }
        for (JSONObject style : rows(obj, "metricCellStyleInfo")) {
            // getIntValue yields 0 for a missing type, while a missing metricNumber or fm stays
            // null.
            model.styles.add(new MetricCellStyleInfo(style.getString("metricNumber"), style.getIntValue("type"), style.getString("fm")));
        }
        JSONArray areaRanges = obj.getJSONArray("areaRanges");
        if (areaRanges != null) {
            // fastjson maps each item onto MultiAreaSetting through its setters. Keys absent from
            // an item keep the class defaults, such as start position A1 and float direction -1.
            model.areas.addAll(areaRanges.toJavaList(MultiAreaSetting.class));
        }
        JSONObject views = obj.getJSONObject("dimemsionViews");
        if (views != null) {
            // Each value goes through getLong, so a null value puts null under that dimension.
            views.keySet().forEach(dim -> model.views.put(dim, views.getLong(dim)));
        }
        return model;
    }

    /**
     * Turns the array under the key into a list in array order. A missing key gives an empty list,
     * which lets the loops above run without null checks.
     */
    private static List<JSONObject> rows(JSONObject obj, String key) {
        JSONArray array = obj.getJSONArray(key);
        List<JSONObject> rows = new ArrayList<>(16);
        for (int i = 0; array != null && i < array.size(); i++) {
            rows.add(array.getJSONObject(i));
        }
        return rows;
    }

    private static IDimension dimension(JSONObject obj) {
        Dim dim = new Dim();
        dim.number = obj.getString("number");
        // An explicit memberModel in the JSON wins; otherwise SysDimensionEnum supplies it from
        // the dimension number.
        dim.memberModel = obj.getString("memberModel") != null ? obj.getString("memberModel")
                : SysDimensionEnum.getMemberTreemodelByNumber(dim.number);
        return dim;
    }

    private static IDimensionMember member(JSONObject obj) {
        // A missing id becomes 0 through getLongValue, and the order value is 0 for every parsed
        // member.
        DefaultDimMember member = new DefaultDimMember(obj.getLongValue("id"), obj.getString("name"), obj.getString("number"), 0);
        // A member without a scope key gets RangeEnum.ONLY's index, and an explicit scope is kept
        // as given. For example, {"number":"M1"} yields that index, id 0 and a null name.
        member.setScope(obj.containsKey("scope") ? obj.getIntValue("scope") : RangeEnum.ONLY.getIndex());
        return member;
    }

    private static class Dim implements IDimension {
        private static final long serialVersionUID = 1L;
        private String number;
        private String memberModel;

        @Override
        public String getNumber() {
            return number;
        }

        @Override
        public String getMemberModel() {
            return memberModel;
        }
    }

    private static class PageEntry implements IPageDimensionEntry {
        private static final long serialVersionUID = 1L;
        private IDimension dimension;
        private final List<IDimensionMember> members = new ArrayList<>(16);

        @Override
        public IDimension getDimension() {
            return dimension;
        }

        @Override
        public List<IDimensionMember> getMembers() {
            return members;
        }
    }

    private static class ViewPointEntry implements IViewPointDimensionEntry {
        private static final long serialVersionUID = 1L;
        private IDimension dimension;
        private IDimensionMember member;

        @Override
        public IDimension getDimension() {
            return dimension;
        }

        @Override
        public IDimensionMember getMember() {
            return member;
        }
    }

    /**
     * Its modelId comes from the JSON and is independent of the model id held in baseInfo.
     */
    private static class TemplateModel implements ITemplateModel {
        private Long modelId;
        private BgTemplate baseInfo;
        private final List<IPageDimensionEntry> pages = new ArrayList<>(16);
        private final List<IViewPointDimensionEntry> viewPoints = new ArrayList<>(16);
        private final List<MetricCellStyleInfo> styles = new ArrayList<>(16);
        private final Map<String, Long> views = new LinkedHashMap<>(16);
        private final List<IMultiAreaSetting> areas = new ArrayList<>(16);

        @Override
        public List<IPageDimensionEntry> getPagemembentry() {
            return pages;
        }

        @Override
        public List<IViewPointDimensionEntry> getViewpointmembentry() {
            return viewPoints;
        }

        @Override
        public List<MetricCellStyleInfo> getMetricCellStyleInfo() {
            return styles;
        }

        @Override
        public Map<String, Long> getDimemsionViews() {
            return views;
        }

        @Override
        public BgTemplate getTemplateBaseInfo() {
            return baseInfo;
        }

        @Override
        public Long getModelId() {
            return modelId;
        }

        @Override
        public List<IMultiAreaSetting> getAreaRanges() {
            return areas;
        }
    }
}
