/*
 * Submits a by-org export request for the f3 example template through the controller. While the
 * stop flag is set in the epm cache, the submission is refused and logged under the export type's
 * name. It is also refused while an equal request is already running. Otherwise the controller
 * records a row in eb_exportfilelist and starts a consumer, which finishes the file on another
 * thread.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launch.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

/** Data of examples/f3-data.json: model 3100000001, template 3100000401 and its cube. */
class ReportExportDataControllerTest {

    private static ReportExportDataRequest request() {
        ReportExportDataRequest request = new ReportExportDataRequest();
        request.setModelId(3100000001L);
        request.setTemplateId(3100000401L);
        request.setExportTypeEnum(ReportExportTypeEnum.EXPORT_BY_ORG);
        request.setEntityId(3100000202L);
        // The name holds ":" and "*", which the submission removes: the file row and the xlsx are
        // named without them.
        request.setFileName("收支:表*");
        request.setFormId("eb_reportlist");
        return request;
    }

    private static Map<String, String> export(FormView view) {
        return ReportExportDataController.getInstance().exportReportData(List.of(request()), view, null);
    }

    @Test
    void submitsOnceLogsAndRefusesWhileStoppedOrRunning() throws Exception {
        DataStore.clear();
        Host.data(Path.of("../examples/f3-data.json"));
        Host.user(7L);
        FormView view = Host.open("eb_mobreportlist", new HashMap<>(Map.of("pkId", 3100000501L)));

        // While this cache key is set, the controller refuses the submission; the key is removed
        // again before the next checks.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").put("breakReportExportConsumer", "1");
        assertEquals(Map.of("failed", "系统已停止执行导出任务，如果需要启动执行导出任务，请联系管理员。"), export(view));
        assertEquals("按组织导出", LogServiceHelper.getLogs().get(LogServiceHelper.getLogs().size() - 1).getOpName());
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").remove("breakReportExportConsumer");

        // the same request is being exported
        POIExportCommand.currentRequestHashCodeSet = Set.of(cleaned().hashCode());
        assertEquals(Map.of("failed", "队列中已存在相同的报表导出任务，请稍后再试。"), export(view));
        // Resetting to null lets the next submission through and keeps the set out of other tests.
        POIExportCommand.currentRequestHashCodeSet = null;

        assertEquals(Map.of("success", "报表导出任务提交成功，请关注下载列表的导出进度。"), export(view));
        DynamicObject file = DataStore.rows("eb_exportfilelist").get(0);
        assertEquals("收支表", file.getString("fileName"));
        assertEquals(3100000001L, file.getLong("model"));
        // the consumer started with the submission takes the job from the queue and exports it
        for (int i = 0; i < 100 && !"1".equals(DataStore.rows("eb_exportfilelist").get(0).getString("status")); i++) {
            Thread.sleep(50);
        }
        assertEquals("1", DataStore.rows("eb_exportfilelist").get(0).getString("status"));
        assertTrue(DataStore.rows("eb_exportfilelist").get(0).getString("url").endsWith("收支表.xlsx"));
    }

    private static ReportExportDataRequest cleaned() {
        ReportExportDataRequest request = request();
        request.setFileName("收支表");
        return request;
    }
}
