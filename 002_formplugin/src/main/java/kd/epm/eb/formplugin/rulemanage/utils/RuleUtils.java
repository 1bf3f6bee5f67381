/*
 * Holds shared rule-page helpers. It builds the two execution range options (leaf members only, or
 * all members), picks a rule row's default range from its option list, and opens the rule editor
 * in a new main tab, passing the rule as JSON in a custom parameter.
 */
package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.OptionPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 规则公共处理工具类
 */
public class RuleUtils {

    /**
     * 执行范围：仅明细成员
     */
    public static final String EXECUTERANGE_LEAF = "leaf";

    /**
     * 执行范围：所有成员（含汇总成员）
     */
    public static final String EXECUTERANGE_ALL = "all";

    /**
     * 规则执行范围选项，默认为第一个
     */
    public static List<OptionPojo> getExecuterangePojoList() {
        // Order matters: the leaf option is added first, so it becomes the default whenever
        // defaultExecuterangeString reads this list.
        List<OptionPojo> optionPojoList = new ArrayList<>(2);
        optionPojoList.add(option(ResManager.loadKDString("明细成员", "RuleUtils_0", "epm-eb-formplugin"), EXECUTERANGE_LEAF));
        optionPojoList.add(option(ResManager.loadKDString("所有成员", "RuleUtils_1", "epm-eb-formplugin"), EXECUTERANGE_ALL));
        return optionPojoList;
    }

    /**
     * 规则行的默认执行范围：其执行范围选项的第一个
     */
    public static String defaultExecuterangeString(RuleManageRowPojo ruleManageRowPojo) {
        List<OptionPojo> optionPojoList = ruleManageRowPojo.getExecuterangePojoList();
        // A null or empty option list yields null rather than an index error.
        return CollectionUtils.isEmpty(optionPojoList) ? null : optionPojoList.get(0).getValueString();
    }

    /**
     * 打开规则编辑器，参数为 OpenRulePojo 的 JSON（键为其类名）
     */
    public static void openRule(IFormView view, OpenRulePojo openRulePojo) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_ruleedit");
        param.setCaption(ResManager.loadKDString("规则", "RuleUtils_2", "epm-eb-formplugin"));
        // The key is the fully qualified class name of OpenRulePojo; the editor form must read
        // that same key and parse the JSON back.
        param.setCustomParam(OpenRulePojo.class.getName(), JsonUtils.getJsonString(openRulePojo));
        // Opens as a new tab in the main page rather than as a modal dialog.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }

    /**
     * Builds one label/value pair; the value is what gets stored, and the label is the localized
     * text shown.
     */
    private static OptionPojo option(String labelString, String valueString) {
        OptionPojo optionPojo = new OptionPojo();
        optionPojo.setLabelString(labelString);
        optionPojo.setValueString(valueString);
        return optionPojo;
    }
}
