/*
 * Form plugin that, when new data is created, stores the app number parameter in the page cache
 * and fills the orglist entry with one row per epm_model or bos_org record, holding its id, number
 * and name, with the number and name columns hidden.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 功能权限分配：维度对象（组织，或按参数 FormShowParam_dimension 为体系）列在 orglist 中，
 * 分配的应用编码来自参数 FormShowParam_appNum，并记在页面缓存中
 */
public class FunPermPlugin extends AbstractFormPlugin {

    protected static final String APP_NUM = "FormShowParam_appNum";
    protected static final String DIMENSION = "FormShowParam_dimension";
    protected static final String ORG_LIST = "orglist";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getPageCache().put(APP_NUM, (String) getCustomFormParam(APP_NUM));
        getView().setVisible(false, "dim_num", "dim_name");
        String entity = "DIM_EPM_MODEL".equals(getCustomFormParam(DIMENSION)) ? "epm_model" : "bos_org";
        // No filter is given, so every record of the chosen entity is loaded, ordered by id, and
        // the rows below follow that order.
        DynamicObjectCollection dimObjs = QueryServiceHelper.query(entity, "id,number,name", null, "id");
        IDataModel model = getModel();
        model.beginInit();
        // Clearing first means a repeated call replaces the rows instead of appending to them.
        model.deleteEntryData(ORG_LIST);
        // One new row is created per queried record, so rows[i] is paired with dimObjs.get(i).
        int[] rows = model.batchCreateNewEntryRow(ORG_LIST, dimObjs.size());
        for (int i = 0; i < rows.length; i++) {
            DynamicObject dimObj = dimObjs.get(i);
            model.setValue("org_id", dimObj.getLong("id"), rows[i]);
            model.setValue("dim_num", dimObj.getString("number"), rows[i]);
            model.setValue("dim_name", dimObj.getString("name"), rows[i]);
        }
        model.endInit();
    }
}
