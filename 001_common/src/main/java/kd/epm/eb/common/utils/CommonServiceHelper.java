/*
 * Two form helpers. One turns a row of an algo DataSet into a map keyed by field name. The other
 * opens the platform's operation result form as a modal dialog to list error messages.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class CommonServiceHelper {

    /**
     * The row's values keyed by the data set's field names.
     */
    public static Map<String, Object> transDataMap(DataSet ds, Row row) {
        String[] fields = ds.getRowMeta().getFieldNames();
        // Field names come from ds and values from row, so the row should belong to ds; the map is
        // sized to the field count.
        Map<String, Object> map = new HashMap<>(fields.length);
        for (String field : fields) {
            map.put(field, row.get(field));
        }
        return map;
    }

    /**
     * 以模态的操作结果表单显示一组错误：标题为 title，信息前的说明为 msgTitle
     */
    public static void showErrorInfoFormWithTitle(IFormView view, List<String> errInfo, String title, String msgTitle) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(title);
        parameter.setCustomParam("title", msgTitle);
        // The list object itself goes in as the errorMsg custom parameter, and msgTitle goes in as
        // title.
        parameter.setCustomParam("errorMsg", errInfo);
        view.showForm(parameter);
    }
}
