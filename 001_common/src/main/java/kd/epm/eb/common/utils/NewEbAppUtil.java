/*
 * Decides whether a form view, a model or an entity id should follow the new budget logic, and
 * loads a default record scoped to a model. isNewEbApp only looks at views opened under the EB,
 * BGBD or BGC app numbers. It tests the view with isNewEbForm and, failing that, tests one parent
 * view, found by the RealParentPageId custom parameter or else the framework parent page id.
 * isNewEbForm accepts a view flagged through its custom parameters or page cache, or one whose
 * form id is in the fixed set. Model checks compare the model's reporttype with an application
 * enum's index, and isNewEbPage matches entity ids by suffix or a fixed list.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.ApplicationScenarioEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * @Description 新版预算应用判断工具
 */
public class NewEbAppUtil {

    /**
     * 固定按新版处理的表单
     */
    public final static Set<String> newEbFormKeys = Sets.newHashSet(
            "eb_ebrptschemelist_nbg",
            "eb_templatelist_nbg",
            "eb_bizrulegrouplist2_nbg",
            "eb_examinelist_nbg",
            "epm_dimensionmanager_nbg"
    );

    /**
     * 新版表单标识
     */
    public final static String newEbFormSign = "newEbForm";

    /**
     * Custom parameter key whose value, when present, replaces the framework parent page id in
     * isNewEbApp.
     */
    public final static String realParentPageId = "RealParentPageId";

    /**
     * 专用app
     */
    public final static String specialAppId = "app_special";

    /**
     * 按新版逻辑处理的特殊页面
     */
    private final static List<String> specialNewEbPage = Arrays.asList(
            "bgm_adjustrule",
            "eb_approvebill",
            "eb_currconvertupdate",
            "bgm_adjustbill",
            "bgm_adjpstbill"
    );

    /**
     * 当前页面是否需要走新的
     */
    public static boolean isNewEbForm(IFormView view) {
        if (view == null) {
            return false;
        }
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String formId = formShowParameter.getFormId();
        // The custom parameter is cast to String, so it must be stored as a string, and only the
        // exact value "true" counts.
        String newEb = (String) formShowParameter.getCustomParam(newEbFormSign);
        String cacheSign = view.getPageCache().get(newEbFormSign);
        // Any one of the three sources is enough; for example form id "eb_templatelist_nbg"
        // returns true with no flag set.
        return "true".equals(newEb) || newEbFormKeys.contains(formId) || "true".equals(cacheSign);
    }


    /**
     * 判断当前页面或其父页面是否属于新版预算应用
     */
    public static boolean isNewEbApp(IFormView view) {
        boolean result = false;
        if (view != null) {
            FormShowParameter formShowParameter = view.getFormShowParameter();
            String appNum = formShowParameter.getAppId();
            // Views under any other app number return false without checking the form or its
            // parent.
            if (ApplicationTypeEnum.EB.getAppnum().equals(appNum)
                    || ApplicationTypeEnum.BGBD.getAppnum().equals(appNum)
                    || ApplicationTypeEnum.BGC.getAppnum().equals(appNum)) {
                result = isNewEbForm(view);
                if (!result) {
                    String parentPageId = (String) view.getFormShowParameter().getCustomParam(realParentPageId);
                    // An empty RealParentPageId falls back to the framework parent page id.
                    if (StringUtils.isEmpty(parentPageId)) {
                        parentPageId = view.getFormShowParameter().getParentPageId();
                    }
                    IFormView parentView = view.getViewNoPlugin(parentPageId);
                    // Only one level of parent is checked; a null parent view gives false through
                    // isNewEbForm's null guard.
                    result = isNewEbForm(parentView);
                }
            }
        }

        return result;
    }

    /**
     * 判断专用app是否为BGRP
     */
    public static boolean isSpecialBGRPApp(IFormView view) {
        // Unlike isNewEbApp there is no null guard here, so the view must not be null.
        Object specialApp = view.getFormShowParameter().getCustomParam(specialAppId);
        if (specialApp == null) {
            return false;
        }
        // The parameter is compared through toString, so any object type whose text equals the
        // BGRP app number matches.
        return ApplicationTypeEnum.BGRP.getAppnum().equals(specialApp.toString());
    }

    /**
     * 获取专用app
     */
    public static String getSpecialApp(IFormView view) {
        Object specialApp = view.getFormShowParameter().getCustomParam(specialAppId);
        if (specialApp == null) {
            return null;
        }
        return specialApp.toString();
    }

    /**
     * @Description 获取模型、场景默认的值
     * @Param [formKey, modelId]
     */
    public static DynamicObject getDefaultObj(String formKey, Long modelId) {
        return getDefaultObj(formKey, modelId, null, null);
    }

    /**
     * The selected fields are always "id,number,name", plus specialProperty appended after a comma
     * when it is not empty. The filter is the model id, ANDed with qFilter when one is given.
     */
    public static DynamicObject getDefaultObj(String formKey, Long modelId, String specialProperty, QFilter qFilter) {
        StringBuilder selectProperty = new StringBuilder("id,number,name");
        if (StringUtils.isNotEmpty(specialProperty)) {
            selectProperty.append(",").append(specialProperty);
        }
        QFilter qf = new QFilter("model", "=", modelId);
        if (qFilter != null) {
            qf.and(qFilter);
        }
        // For the application scenario entity the result is pinned to the year budget scenario
        // number, so the call returns that scenario for the model.
        if ("eb_applicationscenario".equals(formKey)) {
            qf.and("number", "=", ApplicationScenarioEnum.YEARBUDGET.getNumber());
        }
        return BusinessDataServiceHelper.loadSingleFromCache(formKey, selectProperty.toString(), new QFilter[]{qf});
    }

    /**
     * 判断模型是不是新版预算模型
     */
    public static boolean isNewEbModel(Long modelId) {
        return checkAppByModel(modelId, ApplicationTypeEnum.BG);
    }

    /**
     * 判断模型是不是旧版预算模型
     */
    public static boolean isOldEbModel(Long modelId) {
        return checkAppByModel(modelId, ApplicationTypeEnum.EB);
    }


    /**
     * 判断模型
     */
    public static boolean checkAppByModel(Long modelId, ApplicationTypeEnum application) {
        // A null or zero model id counts as no model and returns false without any load.
        if(modelId==null || modelId == 0L){
            return false;
        }
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model","reporttype");
        // Only the reporttype field is loaded; a missing model gives false.
        return (modelObj != null && application.getIndex().equals(modelObj.getString("reporttype")));
    }

    /**
     * 专用： 判断表单id是不是走新的逻辑
     */
    public static boolean isNewEbPage(String entityId) {
        // entityId must not be null; for example "eb_foo_nbg" matches by suffix, while
        // "bgm_adjustbill" matches through the list.
        return entityId.endsWith("_nbg") || specialNewEbPage.contains(entityId);
    }

}
