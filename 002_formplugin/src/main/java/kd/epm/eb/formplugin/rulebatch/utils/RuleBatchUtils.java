/*
 * Shared static helpers for batch fetch-rule plans stored in eb_rulebatch, keeping no state of
 * their own. open shows the editing page with the open parameters as JSON, and
 * getRuleBatchPlanPojo rebuilds a plan from a stored record and its JSON row list.
 * deleteRuleBatchCheck and delete guard and run deletion. The last two methods work on plan rows:
 * one picks which imported rows are new, the other counts the cells a plan covers against
 * MAX_CELL_AMOUNT.
 */
package kd.epm.eb.formplugin.rulebatch.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.pojo.ImportPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulebatch.pojo.OpenRuleBatchPojo;
import kd.epm.eb.formplugin.rulebatch.pojo.OpenRuleBatchPojoTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 批量取数规则公共处理工具类；方案存放在eb_rulebatch，方案行以JSON存放在plan字段
 */
public class RuleBatchUtils {

    public static final String FORM_ID = "eb_rulebatch";

    /**
     * 状态：已发布
     */
    public static final String STATUS_RELEASED = "1";

    /**
     * 一个方案最多取数的单元格数量
     */
    public static final long MAX_CELL_AMOUNT = 100000L;

    /**
     * 打开批量取数规则页面；打开已有方案时同一方案只占一个页面
     */
    public static void open(IFormView formView, OpenRuleBatchPojo openRuleBatchPojo) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(FORM_ID);
        if (OpenRuleBatchPojoTypeEnum.OPEN.name().equals(openRuleBatchPojo.getTypeString())) {
            // Only OPEN gets a fixed page id built from the plan id and the calling page id. For
            // example, plan 123 opened from page abc gives eb_rulebatch123_abc, so opening it
            // again from that page reuses the id. NEW and COPY leave the page id to the platform.
            formShowParameter.setPageId(FORM_ID + openRuleBatchPojo.getRuleBatchIdLong() + "_" + formView.getPageId());
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // RuleBatchPlugin reads this parameter back under the same class-name key.
        formShowParameter.setCustomParam(OpenRuleBatchPojo.class.getName(), JsonUtils.getJsonString(openRuleBatchPojo));
        formView.showForm(formShowParameter);
    }

    /**
     * 读取已保存的方案
     */
    public static RuleBatchPlanPojo getRuleBatchPlanPojo(Long ruleBatchIdLong) {
        DynamicObject ruleBatch = QueryServiceHelper.queryOne(FORM_ID, "id,number,name,model,businessmodel,dataset,plan",
                new QFilter("id", QCP.equals, ruleBatchIdLong).toArray());
        // A missing record raises a business error, so callers never receive null.
        if (ruleBatch == null) {
            throw new KDBizException(ResManager.loadKDString("批量取数规则不存在，请刷新后重试。", "RuleBatchUtils_0", "epm-eb-formplugin"));
        }
        RuleBatchPlanPojo ruleBatchPlanPojo = new RuleBatchPlanPojo();
        ruleBatchPlanPojo.setIdLong(ruleBatch.getLong("id"));
        ruleBatchPlanPojo.setNumberString(ruleBatch.getString("number"));
        ruleBatchPlanPojo.setNameString(ruleBatch.getString("name"));
        ruleBatchPlanPojo.setModelIdLong(ruleBatch.getLong("model"));
        ruleBatchPlanPojo.setBusinessModelIdLong(ruleBatch.getLong("businessmodel"));
        ruleBatchPlanPojo.setDatasetIdLong(ruleBatch.getLong("dataset"));
        String planString = ruleBatch.getString("plan");
        // A null or empty plan column yields a growable empty ArrayList. Otherwise Arrays.asList
        // gives a fixed-size list over the parsed array, which supports set but throws on add or
        // remove.
        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(planString == null || planString.isEmpty() ? new ArrayList<>(16)
                : Arrays.asList(JsonUtils.readValue(planString, RuleBatchPlanRowPojo[].class)));
        return ruleBatchPlanPojo;
    }

    /**
     * 删除前校验：方案都还存在且都未发布
     */
    public static void deleteRuleBatchCheck(List<Long> ruleBatchIdLongList) {
        DynamicObjectCollection ruleBatchCollection = QueryServiceHelper.query(FORM_ID, "id,number,status",
                new QFilter("id", QCP.in, ruleBatchIdLongList).toArray());
        // The comparison uses the count of distinct ids, so duplicates in the input do not count
        // as missing. For example, [1, 1, 2] needs only two found records.
        if (ruleBatchCollection.size() < new HashSet<>(ruleBatchIdLongList).size()) {
            throw new KDBizException(ResManager.loadKDString("批量取数规则不存在，请刷新后重试。", "RuleBatchUtils_0", "epm-eb-formplugin"));
        }
        // All released numbers are joined with commas, so one error names every blocking plan,
        // e.g. R01,R03.
        String releasedNumberString = ruleBatchCollection.stream().filter(item -> STATUS_RELEASED.equals(item.getString("status")))
                .map(item -> item.getString("number")).collect(Collectors.joining(","));
        if (!releasedNumberString.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("批量取数规则%s已发布，不能删除。", "RuleBatchUtils_1", "epm-eb-formplugin"), releasedNumberString));
        }
    }

    /**
     * Deletes the given plans, limited to the given model, so an id that belongs to another model
     * is left untouched. It runs no status check of its own; deleteRuleBatchCheck holds that
     * check.
     */
    public static void delete(Long modelIdLong, List<Long> ruleBatchIdLongList) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelIdLong);
        qFilter.and(new QFilter("id", QCP.in, ruleBatchIdLongList));
        DeleteServiceHelper.delete(FORM_ID, qFilter.toArray());
    }

    /**
     * 引入的行中方案还没有的行（重复行只取一次）；左值为是否需要新建方案（方案还未保存）
     */
    public static Pair<Boolean, List<RuleBatchPlanRowPojo>> getNeedCreateNewRuleBatchPlanRowPojoListPair(IFormView formView, ImportPojo importPojo, RuleBatchPlanPojo ruleBatchPlanPojo) {
        List<Map<String, List<String>>> dimMemberMapList = new ArrayList<>(16);
        // Existing rows seed the list, so imported rows already in the plan are skipped. A null
        // row list seeds nothing.
        if (ruleBatchPlanPojo.getRuleBatchPlanRowPojoList() != null) {
            ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().forEach(item -> dimMemberMapList.add(item.getDimMemberNumberListMap()));
        }
        List<RuleBatchPlanRowPojo> needCreateRowPojoList = new ArrayList<>(16);
        for (Map<String, String> rowMap : importPojo.getRowMapList()) {
            Map<String, List<String>> dimMemberMap = new LinkedHashMap<>(16);
            // Each cell is split on commas, trimmed, and blanks are dropped, e.g. "A1, A2,,"
            // becomes [A1, A2].
            rowMap.forEach((dimNumber, memberNumbers) -> dimMemberMap.put(dimNumber, Arrays.stream(memberNumbers.split(","))
                    .map(String::trim).filter(item -> !item.isEmpty()).collect(Collectors.toList())));
            // Matching uses Map and List equality. Key order does not matter but member order
            // does, so "A1,A2" and "A2,A1" count as different rows. Adding the map here also drops
            // later duplicates within the same import.
            if (!dimMemberMapList.contains(dimMemberMap)) {
                dimMemberMapList.add(dimMemberMap);
                RuleBatchPlanRowPojo ruleBatchPlanRowPojo = new RuleBatchPlanRowPojo();
                ruleBatchPlanRowPojo.setDimMemberNumberListMap(dimMemberMap);
                needCreateRowPojoList.add(ruleBatchPlanRowPojo);
            }
        }
        // The flag is true when the plan has no id or its record no longer exists.
        boolean needCreateNewEntity = ruleBatchPlanPojo.getIdLong() == null || !QueryServiceHelper.exists(FORM_ID, ruleBatchPlanPojo.getIdLong());
        return Pair.of(needCreateNewEntity, needCreateRowPojoList);
    }

    /**
     * 方案取数的单元格数量：各行各维度成员数之积的和；超过上限时报错
     */
    public static Long checkRuleBatchMaxCellAmountLong(RuleBatchPlanPojo ruleBatchPlanPojo) {
        long cellAmount = 0L;
        for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()) {
            long rowCellAmount = 1L;
            // A dimension with an empty member list makes the row zero. A row with no dimensions
            // counts as 1.
            for (List<String> memberNumberList : ruleBatchPlanRowPojo.getDimMemberNumberListMap().values()) {
                rowCellAmount *= memberNumberList.size();
            }
            cellAmount += rowCellAmount;
        }
        // Worked example: rows {Account: 3 members, Period: 2} and {Account: 1} give 6 + 1 = 7.
        // Exactly 100000 still passes; only a larger count throws.
        if (cellAmount > MAX_CELL_AMOUNT) {
            throw new KDBizException(String.format(ResManager.loadKDString("取数单元格数量%1$s超过上限%2$s，请缩小取数范围。", "RuleBatchUtils_2", "epm-eb-formplugin"), cellAmount, MAX_CELL_AMOUNT));
        }
        return cellAmount;
    }
}
