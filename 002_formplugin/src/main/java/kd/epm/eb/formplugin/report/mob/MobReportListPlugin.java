/*
 * Drives a mobile list form for a single approval bill: before binding it fills header labels from
 * the bill and narrows the embedded bill list to that bill, and a click opens a floating detail
 * form for the selected entry. beforeBindData relies on getqFilter, while click relies on
 * getModelId and on getTemplateName, which queries eb_approvebill for the template name, data set,
 * business model and period passed to the detail form. Both handlers read the bill from this
 * form's data model.
 */
package kd.epm.eb.formplugin.report.mob;

import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

public class MobReportListPlugin extends AbstractMobFormPlugin{

    public static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers clicks on the card panel; click below is the handler that reacts to them.
        addClickListeners("cardflexpanelap");
    }

    /**
     * Matches only the bill currently shown, by its id, so the list holds that bill's rows alone.
     */
    private QFilter getqFilter() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        long id = dataEntity.getLong("id");
        return new QFilter("id","=",id);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // With no data entity, no labels are filled and the list is left unfiltered.
        if(null != dataEntity){
            Label label = (Label)this.getControl("title");
            label.setText(dataEntity.getString("billno"));

            Label orglabel = (Label)this.getControl("orglab");
            // eborgid and createrid must both be set, because getString is called on the cast
            // reference without a null check.
            orglabel.setText(ResManager.loadResFormat("预算组织：%1", "TestMobRptListPlugin_0", "epm-eb-formplugin",((DynamicObject)model.getValue("eborgid")).getString("name")));

            Label createrlabel = (Label)this.getControl("createrlab");
            createrlabel.setText(ResManager.loadResFormat("创建人：%1", "TestMobRptListPlugin_1", "epm-eb-formplugin",((DynamicObject)model.getValue("createrid")).getString("name")));

            // Formats the creation time to the second, in year-month-day hour:minute:second order.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String createdate = format.format(dataEntity.getDate("createdate"));
            Label createtimelabel = (Label)this.getControl("createtimelab");
            createtimelabel.setText(ResManager.loadResFormat("创建日期：%1", "TestMobRptListPlugin_2", "epm-eb-formplugin",createdate));
            Label modellabel = (Label)this.getControl("modellab");
            String modelname = dataEntity.getString("modelid.name");
            modellabel.setText(modelname);

            //列表只显示当前单据
            QFilter qFilter = getqFilter();
            // Setting the filter and then refreshing reloads the list with only this bill's rows.
            BillList billList = (BillList) this.getView().getControl("billlistap");
            billList.setFilter(qFilter);
            billList.refresh();
        }
    }

    /**
     * Returns the template name, business model, data set and period for one approval bill entry,
     * or an empty map when no row matches, which is why callers use getOrDefault. When entryid is
     * null, the bill and entry come from the pkid and approveId parameters this form was opened
     * with. Either may be absent, and the query is then narrowed only by the model and whichever
     * of the two is present.
     */
    private Map<String, String> getTemplateName(Object approveId, Object entryid) {
        QFilter qFilter = new QFilter("modelid", "=", this.getModelId());
        if(entryid == null) {
            Object pkid = this.getView().getFormShowParameter().getCustomParam("pkid");
            if(pkid != null) {
                qFilter.and(new QFilter(ENTRYENTITY,"=",IDUtils.toLong(pkid)));
            }
            Object approveStr = this.getView().getFormShowParameter().getCustomParam("approveId");
            if(approveStr != null) {
                qFilter.and(new QFilter("id","=", IDUtils.toLong(approveStr)));
            }
        }
        else {
            qFilter.and(new QFilter("id", "=", approveId));
            qFilter.and(new QFilter(ENTRYENTITY, "=", entryid));
        }
        // Selects only the entry's template, that template's data set and business model, and the
        // bill's period; values are read back as Strings by their full property path.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_approvebill",
                "entryentity,entryentity.tempid.name,entryentity.tempid.dataset,entryentity.tempid.dataset.businessmodel,dim_period", qFilter.toArray());
        Map<String, String> resultMap = new HashMap<>(2);
        if(dynamicObject != null) {
            resultMap.put("templatename", dynamicObject.getString("entryentity.tempid.name"));
            resultMap.put("businessmodel", dynamicObject.getString("entryentity.tempid.dataset.businessmodel"));
            resultMap.put("dataset",dynamicObject.getString("entryentity.tempid.dataset"));
            resultMap.put("period",dynamicObject.getString("dim_period"));
        }
        return resultMap;
    }

    /**
     * 获取当前填报模型ID
     */
    private long getModelId() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // Reads the model id through the bill's modelid reference.
        return dataEntity.getLong("modelid.id");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // Acts on the bill list's current selection rather than on which control was clicked; with
        // no selected rows nothing opens.
        if (!billList.getSelectedRows().isEmpty()) {
            Object[] entryPrimaryKeyValues = billList.getSelectedRows().getEntryPrimaryKeyValues();
            if(entryPrimaryKeyValues.length > 0) {
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("eb_mobreportdetail");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                // 模型
                showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
                // Uses the first selected entry; if its key is null, the pkid this form was opened
                // with is passed on instead, converted to long.
                Object entryPrimaryKeyValue = entryPrimaryKeyValues[0];
                if(entryPrimaryKeyValue != null) {
                    showParameter.setCustomParam("pkid", entryPrimaryKeyValue);
                }
                else {
                    Object pkid = this.getView().getFormShowParameter().getCustomParam("pkid");
                    if(pkid != null) {
                        showParameter.setCustomParam("pkid", IDUtils.toLong(pkid));
                    }
                }
                showParameter.setCustomParam("sourceid",this.getModel().getDataEntity().getString("source_id"));
                showParameter.setCustomParam("datatype",this.getModel().getDataEntity().getString("dim_datatype.id"));
                showParameter.setCustomParam("version",this.getModel().getDataEntity().getString("dim_version.id"));
                // 审批单ID
                Object[] primaryKeyValues = billList.getSelectedRows().getPrimaryKeyValues();
                // Passes the bill key and entry key of the first selected row; a null entry key
                // makes getTemplateName fall back to this form's own pkid and approveId
                // parameters.
                Map<String, String> templateName = this.getTemplateName(primaryKeyValues[0], entryPrimaryKeyValues[0]);
                // When the lookup finds nothing, the caption is empty and dataset, businessmodel
                // and period are sent as "0".
                showParameter.setCaption(templateName.getOrDefault("templatename", ""));
                //数据集
                showParameter.setCustomParam("dataset",templateName.getOrDefault("dataset","0"));
                //业务模型
                showParameter.setCustomParam("businessmodel",templateName.getOrDefault("businessmodel","0"));
                //预算组织
                showParameter.setCustomParam("approveOrgId",((DynamicObject) this.getModel().getValue("eborgid")).getLong("id"));
                //组织视图
                Object orgviewid = this.getModel().getValue("orgviewid");
                // The organization view is optional and is sent only when orgviewid has a value,
                // whereas eborgid above is read without a check.
                if(orgviewid != null) {
                    showParameter.setCustomParam("orgViewId",((DynamicObject)orgviewid).getLong("id"));
                }
                //口径
                showParameter.setCustomParam("rptProcessType",this.getModel().getDataEntity().getString("rptprocesstype"));
                //期间
                showParameter.setCustomParam("period",templateName.getOrDefault("period","0"));
                // Closing the detail form is reported back to this plugin under the action key
                // viewdetail.
                CloseCallBack callBack = new CloseCallBack(this, "viewdetail");
                showParameter.setCloseCallBack(callBack);
                this.getView().showForm(showParameter);
            }
        }
    }
}
