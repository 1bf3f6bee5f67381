/*
 * Shared helpers for the submit commands. They normalise the view id, show failed reports in the
 * bos_operationresult form, and open a modal submit form that calls the plugin back on close.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * 提交命令公共方法
 */
public class CommitCommandUtil {

    /**
     * 提交用的视图 id：没有视图或是基准视图（来源 1）时为 0
     */
    public static Long changeViewId(Long viewId) {
        if (IDUtils.isNull(viewId)) {
            return 0L;
        }
        DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "source", new QFilter("id", "=", viewId).toArray());
        // A view id that is not found is treated like the base view and gives 0. A found view
        // whose source is "1" also gives 0, and any other found view keeps its id.
        return view == null || "1".equals(view.getString("source")) ? 0L : viewId;
    }

    /**
     * 在操作结果表单（bos_operationresult）中显示不通过的原因
     */
    public static void showErrInfo(OperationResult result, IFormView formView) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("title", ResManager.loadResFormat("%1张报表中有未通过的报表。", "CommitCommandUtil_0",
                "epm-eb-formplugin", result.getBillCount()));
        // Only the messages of the error and validation infos are listed; their titles are
        // dropped.
        parameters.setCustomParam("errorMsg", result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.toList()));
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        // The whole result is also put in the calling view's page cache under operationresult,
        // serialized with its complex properties.
        formView.getPageCache().put("operationresult", DataEntitySerializer.serializerToString(result, option));
        formView.showForm(parameters);
    }

    /**
     * 打开提交表单，传入提交信息（JSON），关闭时回调页面（回调标识为表单标识）
     */
    public static void showConfirmFormWithCloseCallBack(ApproveBillSubMitInfo bgmBill, IFormView formView, String formId,
                                                        IBgTaskExecutePlugin formPlugin) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.setFormId(formId);
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setCustomParam("submitinfo", SerializationUtils.toJsonString(bgmBill));
        // The form id doubles as the callback action id, so the plugin's close handler can tell
        // which form closed.
        parameters.setCloseCallBack(new CloseCallBack(formPlugin, formId));
        formView.showForm(parameters);
    }
}
