/*
 * Feeds ReportExportConsumer a queue of scheduler jobs built like submitted ones, each with
 * serialized export requests and the id of a new eb_exportfilelist row. Each doExport call here
 * handles the next job in the queue. A job on the f3 template ends with status "1", a url to an
 * xlsx in the temp file cache and a null running set. A job on an unknown template ends with
 * status "2" and an error message. Several requests on one template become one sheet each.
 */
package kd.epm.eb.formplugin.report.excel.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.launch.Host;
import kd.bos.orm.DataStore;
import kd.bos.schedule.api.JobInfo;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

/** Data of examples/f3-data.json: model 3100000001, template 3100000401 (page dims Entity, BudgetPeriod, Version, DataType) and its cube. */
class ReportExportConsumerTest {

    private static ReportExportDataRequest request(long templateId, long entityId) {
        ReportExportDataRequest request = new ReportExportDataRequest();
        request.setModelId(3100000001L);
        request.setTemplateId(templateId);
        request.setExportTypeEnum(ReportExportTypeEnum.EXPORT_BY_ORG);
        request.setEntityId(entityId);
        request.setFileName("E1");
        return request;
    }

    private static JobInfo job(long templateId) {
        return job(request(templateId, 3100000202L));
    }

    private static JobInfo job(ReportExportDataRequest... requests) {
        // The file row is inserted first so its id can go into the params; each job gets its own
        // row, so rows follow queue order.
        long fileId = DataStore.insert("eb_exportfilelist", Map.of("status", "6")).getLong("id");
        JobInfo job = new JobInfo();
        // The params hold strings only: the request list as JSON and the file id as text.
        job.setParams(new HashMap<>(Map.of("exportDataRequestList", SerializationUtils.toJsonString(List.of(requests)),
                "exportfileid", String.valueOf(fileId))));
        return job;
    }

    @Test
    void exportsEachQueuedJobToAnXlsxOrMarksItFailed() throws Exception {
        DataStore.clear();
        Host.data(Path.of("../examples/f3-data.json"));
        LinkedBlockingQueue<JobInfo> queue = new LinkedBlockingQueue<>(List.of(job(3100000401L), job(1L)));
        ReportExportConsumer consumer = new ReportExportConsumer(queue);

        consumer.doExport();
        DynamicObject done = DataStore.rows("eb_exportfilelist").get(0);
        assertEquals("1", done.getString("status"));
        // After the export the set of running request hash codes is back to null.
        assertNull(POIExportCommand.currentRequestHashCodeSet);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(done.getString("url"));
             Workbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheet("收支表");
            // org E1 only: 2 periods x 2 accounts x 2 metrics
            assertEquals(8, sheet.getLastRowNum());
            assertEquals("Entity", sheet.getRow(0).getCell(0).getStringCellValue());
            int row = 1;
            // The row order is not asserted, so the loop scans for the row with account A1, period
            // FY2025 and metric Amount.
            while (!("A1".equals(sheet.getRow(row).getCell(1).getStringCellValue())
                    && "FY2025".equals(sheet.getRow(row).getCell(2).getStringCellValue())
                    && "Amount".equals(sheet.getRow(row).getCell(5).getStringCellValue()))) {
                row++;
            }
            assertEquals("E1", sheet.getRow(row).getCell(0).getStringCellValue());
            // Column 6 holds the cube value of that cell.
            assertEquals(246912, sheet.getRow(row).getCell(6).getNumericCellValue());
        }

        // no template 1: the export fails and its row says why
        consumer.doExport();
        assertEquals("2", DataStore.rows("eb_exportfilelist").get(1).getString("status"));
        assertEquals("报表模板已不存在。", DataStore.rows("eb_exportfilelist").get(1).getString("errormsg"));
    }

    @Test
    void exportsOneSheetForEachOrgOfTheSameTemplate() throws Exception {
        DataStore.clear();
        Host.data(Path.of("../examples/f3-data.json"));
        new ReportExportConsumer(new LinkedBlockingQueue<>(List.of(job(request(3100000401L, 3100000202L),
                request(3100000401L, 3100000203L))))).doExport();
        DynamicObject done = DataStore.rows("eb_exportfilelist").get(0);
        assertEquals("1", done.getString("status"));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(done.getString("url"));
             Workbook book = new XSSFWorkbook(in)) {
            assertEquals("E1", book.getSheet("收支表").getRow(1).getCell(0).getStringCellValue());
            // The second sheet for the same template gets the suffix "(2)"; each sheet shows its
            // request's org in the first data row.
            assertEquals("E2", book.getSheet("收支表(2)").getRow(1).getCell(0).getStringCellValue());
        }
    }
}
