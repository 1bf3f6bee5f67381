/*
 * Writes and removes attachment rows that link uploaded files to a bill by id and type. Saving
 * creates one new row per attachment map, and deleting removes whatever the filter matches.
 */
package kd.epm.eb.spread.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据附件（附件表 bos_attachment，按单据 id fInterID 和单据类型 fBillType 关联）
 */
public class AttachmentHelper {

    private static final String ENTITY = "bos_attachment";

    public static void deleteAttachmentData(QFilter filter) {
        DeleteServiceHelper.delete(ENTITY, filter.toArray());
    }

    /**
     * 保存附件面板给出的附件（name、url、size）为单据的附件
     */
    public static void saveAttachmentData(List<Map<String, Object>> datas, Long billId, String billType) {
        // Each map's name, url and size go into one row, and a missing key stores null.
        DynamicObject[] rows = new DynamicObject[datas.size()];
        for (int i = 0; i < rows.length; i++) {
            Map<String, Object> data = datas.get(i);
            rows[i] = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // Stored as text; a null billId throws NullPointerException here when the list is not
            // empty.
            rows[i].set("fInterID", billId.toString());
            rows[i].set("fBillType", billType);
            rows[i].set("fattachmentname", data.get("name"));
            rows[i].set("ffileid", data.get("url"));
            rows[i].set("fattachmentsize", data.get("size"));
        }
        // All rows are saved in one call.
        SaveServiceHelper.save(rows);
    }
}
