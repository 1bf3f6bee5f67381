/*
 * Sets up the function permission form for budget models: before opening it passes the default app
 * numbers "eb,bgmd,bgc,bgm,bgbd" and the model dimension, and marks the form as having rights.
 * initialize registers the plugin as row-click listener on "orglist", so clicking a row looks up
 * that model's report type and stores the matching comma-separated app numbers in the page cache
 * under the same key as the custom parameter.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class EBFunPermPlugin extends FunPermPlugin implements RowClickEventListener {
    public void initialize(){
        super.initialize();
        EntryGrid eg = getControl("orglist");
        eg.addRowClickListener(this);
    }

    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);

        e.getFormShowParameter().setCustomParam("FormShowParam_appNum","eb,bgmd,bgc,bgm,bgbd");
        e.getFormShowParameter().setCustomParam("FormShowParam_dimension","DIM_EPM_MODEL");

        FormShowParameter fs = (FormShowParameter) e.getSource();
        fs.setHasRight(true);
    }

    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        getView().setVisible(true, "dim_num","dim_name");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A negative row index means no row was clicked, so nothing is cached.
        if (evt.getRow() < 0)
            return;
        // The clicked event row is read, so the model of that row is used.
        DynamicObject model = getModel().getEntryRowEntity("orglist", evt.getRow());
        Long modelId = model.getLong("org_id");
        String appNums = getAppNum(modelId);
        getPageCache().put("FormShowParam_appNum",appNums);
    }

    public String getAppNum(Long org_id){
        DynamicObject doc = QueryServiceHelper.queryOne("epm_model","reporttype",new QFilter[]{
                new QFilter("id","=",org_id)
        });
        // Report type maps to app numbers: BGMD gives four, EB and BG give EB plus BGC, and BGBD
        // gives BGBD alone. A missing model or an unmatched type falls back to EB.
        if (doc!=null){
            if(ApplicationTypeEnum.BGMD.getIndex().equals(doc.getString("reporttype"))){
                return ApplicationTypeEnum.BGMD.getAppnum()+","+ApplicationTypeEnum.BGM.getAppnum()+","+ApplicationTypeEnum.BGC.getAppnum()+","+ApplicationTypeEnum.BGBD.getAppnum();
            }else if(ApplicationTypeEnum.EB.getIndex().equals(doc.getString("reporttype"))){
                return ApplicationTypeEnum.EB.getAppnum()+","+ApplicationTypeEnum.BGC.getAppnum();
            }else if(ApplicationTypeEnum.BGBD.getIndex().equals(doc.getString("reporttype"))){
                return ApplicationTypeEnum.BGBD.getAppnum();
            }else if(ApplicationTypeEnum.BG.getIndex().equals(doc.getString("reporttype"))){
                return ApplicationTypeEnum.EB.getAppnum()+","+ApplicationTypeEnum.BGC.getAppnum();
            }

        }
        //默认费用预算
        return ApplicationTypeEnum.EB.getAppnum();
    }
}
