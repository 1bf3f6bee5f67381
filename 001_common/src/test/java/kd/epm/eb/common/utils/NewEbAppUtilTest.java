/*
 * Builds form views from show parameters (app, form and parent page) and checks how NewEbAppUtil
 * tells new-budget pages, apps and models apart. A page counts through a flag in its parent page's
 * cache, and a RealParentPageId custom parameter can point at a different parent. Form ids, the
 * model's report type and a default row lookup are checked as well.
 */
package kd.epm.eb.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

class NewEbAppUtilTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    /**
     * parentPageId links this view to another view's page id, so that the parent's page cache can
     * be reached.
     */
    private static IFormView view(String appId, String formId, String parentPageId) {
        FormShowParameter param = new FormShowParameter();
        param.setAppId(appId);
        param.setFormId(formId);
        param.setParentPageId(parentPageId);
        return new FormView(param);
    }

    /**
     * name copies the number; reporttype holds an application type index.
     */
    private static DynamicObject save(String entity, String number, Object model, String reportType) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        obj.set("name", number);
        obj.set("model", model);
        obj.set("reporttype", reportType);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void decidesNewEbPagesAppsAndModels() {
        IFormView markedParent = view("eb", "eb_main", null);
        // Only this parent carries the new-budget flag in its page cache.
        markedParent.getPageCache().put(NewEbAppUtil.newEbFormSign, "true");
        IFormView plainParent = view("eb", "eb_main", null);

        // The flag on the parent is enough, even though the child's app is bgc.
        assertTrue(NewEbAppUtil.isNewEbApp(view("bgc", "eb_report", markedParent.getPageId())));
        assertFalse(NewEbAppUtil.isNewEbApp(view("eb", "eb_report", plainParent.getPageId())));
        // an explicit RealParentPageId wins over the framework parent
        IFormView redirected = view("eb", "eb_report", markedParent.getPageId());
        redirected.getFormShowParameter().setCustomParam(NewEbAppUtil.realParentPageId, plainParent.getPageId());
        assertFalse(NewEbAppUtil.isNewEbApp(redirected));
        // other apps are not checked even on a fixed new-budget form
        assertFalse(NewEbAppUtil.isNewEbApp(view("bgrp", "eb_templatelist_nbg", null)));
        // Form ids ending in _nbg count, and eb_approvebill counts by itself.
        assertTrue(NewEbAppUtil.isNewEbPage("eb_anything_nbg") && NewEbAppUtil.isNewEbPage("eb_approvebill"));
        // eb_approvebill_list does not count, so eb_approvebill is matched whole and not as a
        // prefix.
        assertFalse(NewEbAppUtil.isNewEbPage("eb_approvebill_list"));

        // The BG report type makes a model new and the EB type makes it old.
        long newModel = save("epm_model", "M1", null, ApplicationTypeEnum.BG.getIndex()).getLong("id");
        long oldModel = save("epm_model", "M2", null, ApplicationTypeEnum.EB.getIndex()).getLong("id");
        assertTrue(NewEbAppUtil.isNewEbModel(newModel));
        assertFalse(NewEbAppUtil.isNewEbModel(oldModel));
        assertTrue(NewEbAppUtil.isOldEbModel(oldModel));
        // Id 0 matches no model, so the model is not new.
        assertFalse(NewEbAppUtil.isNewEbModel(0L));

        // The same number exists under both models, plus one other number under the new model.
        save("eb_applicationscenario", "MIDBUDGET", newModel, null);
        save("eb_applicationscenario", "YEARBUDGET", oldModel, null);
        long yearBudget = save("eb_applicationscenario", "YEARBUDGET", newModel, null).getLong("id");
        // The lookup returns the YEARBUDGET row of the given model: neither the other model's
        // YEARBUDGET nor the same model's MIDBUDGET.
        assertEquals(yearBudget, NewEbAppUtil.getDefaultObj("eb_applicationscenario", newModel).getLong("id"));
    }
}
