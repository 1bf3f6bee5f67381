/*
 * Builds the batch fetch-rule plan that a newly opened page shows. afterCreateNewData reads the
 * OpenRuleBatchPojo JSON that RuleBatchUtils.open stored as a custom parameter under the class
 * name, and creates, loads or copies a RuleBatchPlanPojo according to its type. It then writes the
 * model id to the form, keeps the plan in the page cache and sends it as JSON to the custom
 * control.
 */
package kd.epm.eb.formplugin.rulebatch;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.ext.form.control.CustomControl;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleJsConstant;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulebatch.pojo.OpenRuleBatchPojo;
import kd.epm.eb.formplugin.rulebatch.pojo.OpenRuleBatchPojoTypeEnum;
import kd.epm.eb.formplugin.rulebatch.utils.RuleBatchUtils;

/**
 * 批量取数规则页面：按打开参数新建、打开或复制方案，方案交给前端控件展示
 */
public class RuleBatchPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String jsonString = ObjUtils.getString(this.getView().getFormShowParameter().getCustomParam(OpenRuleBatchPojo.class.getName()));
        OpenRuleBatchPojo openRuleBatchPojo = JsonUtils.readValue(jsonString, OpenRuleBatchPojo.class);
        RuleBatchPlanPojo ruleBatchPlanPojo;
        // valueOf throws IllegalArgumentException if the type string names no enum constant. OPEN,
        // and any other constant not listed here, falls to default and loads the saved plan.
        switch (OpenRuleBatchPojoTypeEnum.valueOf(openRuleBatchPojo.getTypeString())) {
            case NEW:
                ruleBatchPlanPojo = new RuleBatchPlanPojo();
                ruleBatchPlanPojo.setModelIdLong(openRuleBatchPojo.getModelIdLong());
                ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(new ArrayList<>(16));
                break;
            case COPY:
                // 复制的方案是一个未保存的新方案，编码需重新填写
                ruleBatchPlanPojo = RuleBatchUtils.getRuleBatchPlanPojo(openRuleBatchPojo.getRuleBatchIdLong());
                // With a null id the copy counts as unsaved, and
                // getNeedCreateNewRuleBatchPlanRowPojoListPair then reports that a new record is
                // needed.
                ruleBatchPlanPojo.setIdLong(null);
                ruleBatchPlanPojo.setNumberString(null);
                break;
            default:
                ruleBatchPlanPojo = RuleBatchUtils.getRuleBatchPlanPojo(openRuleBatchPojo.getRuleBatchIdLong());
                break;
        }
        // The model field, the page cache and the control all receive the same plan, so they start
        // in step.
        this.getModel().setValue(RuleJsConstant.model, ruleBatchPlanPojo.getModelIdLong());
        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
        this.getCustomControl().setData(JsonUtils.getJsonString(ruleBatchPlanPojo));
    }

    public CustomControl getCustomControl() {
        return this.getControl(RuleJsConstant.rulebatch_customcontrolap);
    }
}
