/*
 * Imports budget adjustment bills from spreadsheets through the bill import dialog, once for
 * overall adjust bills and once for expense adjust bills. It checks the downloaded template's
 * column keys and the per-row messages after import. The template carries keys in sheet row 0 and
 * titles in row 1. importRows writes the keys back and puts data from row index 2, so a message's
 * 第N行 is the sheet row counted from one, and the first data row is 第3行. Each data row is head
 * cells followed by detail cells. A row with blank head cells adds a detail to the bill of the row
 * above it.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import static kd.epm.eb.formplugin.Views.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launch.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.log.LogServiceHelper;

class BudgetAdjustImportTest {

    /**
     * Prefix of the detail entry column keys; keys without it are bill head fields.
     */
    private static final String D = "adjdetailentity.";

    @BeforeEach
    void load() throws IOException {
        DataStore.clear();
        Host.data(Path.of("src/test/resources/bgadjust/f9-data.json"));
        // Adds period members P03 to P20 for model 1 and dimension 103, so the twenty-period row
        // of the overall test names periods that exist.
        for (int p = 3; p <= 20; p++) {
            DataStore.insert("epm_periodmembertree", Map.of("model", 1, "dimension", 103, "number", String.format("P%02d", p)));
        }
        Host.user(7);
    }

    private static FormView open(String entity, String handler, String billtype) {
        // The handler is a class name in this package, so the dialog runs the import plugin that
        // matches the bill entity.
        Map<String, Object> params = new HashMap<>(Map.of("billentity", entity, "model", 1L, "bizmodel", 21L,
                "billtype", billtype, "handler", "kd.epm.eb.formplugin.bgadjust.impexp." + handler));
        return Host.open("eb_billimport", params);
    }

    /** The downloaded template's first two rows: column keys, then titles. */
    private static List<List<String>> template(FormView view) throws IOException {
        // The click records "download <path>", and the text after the prefix is the workbook file.
        Host.click(view, "btndownload");
        String record = last(view);
        try (InputStream in = Files.newInputStream(Path.of(record.substring("download ".length())));
             Workbook book = new XSSFWorkbook(in)) {
            List<List<String>> rows = new ArrayList<>();
            // Reads only rows 0 and 1; a template with fewer rows would make getRow return null
            // here.
            for (int r = 0; r < 2; r++) {
                List<String> cells = new ArrayList<>();
                book.getSheetAt(0).getRow(r).forEach(c -> cells.add(c.getStringCellValue()));
                rows.add(cells);
            }
            return rows;
        }
    }

    /** Uploads a workbook of the keys and rows (data from the third row) and imports it; gives the message shown. */
    private static String importRows(FormView view, List<String> keys, String[]... rows) throws IOException {
        // Sheet row 1 is left empty where the titles would be, so data starts on the third sheet
        // row.
        Path file = Files.createTempFile("f9", ".xlsx");
        try (Workbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = book.createSheet();
            Row keyRow = sheet.createRow(0);
            for (int c = 0; c < keys.size(); c++) {
                keyRow.createCell(c).setCellValue(keys.get(c));
            }
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 2);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            book.write(out);
        }
        Host.upload(view, "attachmentpanelap", file);
        Host.click(view, "btnok");
        return last(view);
    }

    private static String[] row(String head, String detail) {
        // The -1 limit keeps trailing empty strings, e.g. row("", ",,,,,,") gives eight empty
        // cells rather than none.
        return (head + "," + detail).split(",", -1);
    }

    @Test
    void importsOverallAdjustBills() throws IOException {
        FormView view = open("bgm_adjustbill", "OverallBudgetAdjustImportPlugin", "0");
        // Head keys come first, then the detail keys with the adjdetailentity. prefix. A required
        // column's title starts with *.
        List<List<String>> template = template(view);
        assertEquals(List.of("bizmodel.number", "version.number", "currency.number", "changetype.number",
                "datatype.number", D + "entity.number", D + "account.number", D + "metric.number",
                D + "budgetperiod.number", D + "customdim1.number", D + "adjustdata", D + "groupnum"), template.get(0));
        List<String> titles = template.get(1);
        assertEquals(List.of("*entity.number", "项目", "*调剂组号"), List.of(titles.get(5), titles.get(9), titles.get(11)));

        List<String> keys = template.get(0);
        // Each row hits one rule on its own sheet row, which is list index + 3. For example, the
        // BM2 row at index 3 is reported as 第6行, and the RatePreset row at index 11 as 第14行.
        String head = "BM1,V1,CNY,CurrentPeriod,Budget";
        List<String[]> rows = new ArrayList<>(Arrays.asList(
                row(head, "E1,A1,Amount,P01,PJ1,100.5,1"), row("", ",,,,,,"), row(",,,,", "E1,A1,Amount,P02,PJ2,-3,1"),
                row("BM2,V1,CNY,CurrentPeriod,Budget", "E1,A1,Amount,P01,PJ1,1,1"),
                row(head, "E1,A2,Amount,P01,PJ1,1,1"),
                row(head, "E1,A1,Amount,P01,PJ1,1.234,1"),
                row(head, "E1,A1,Amount,P01,PJ1,1,x"),
                row(head, "E1,A1,Amount,P01,,1,1"),
                row(head, "E2,A1,Amount,P01,PJ1,1,1"),
                row(head, "E1,A1,Amount,P01,PJ1,1,1"), row(",,,,", "E1,A1,Amount,P01,PJ1,2,1"),
                row("BM1,Actual,CNY,Occupation,Actual", "RatePreset,A1,Amount,P01,CH1,1,1"),
                row("BM1,V1,CNY,AC01,Budget", "E1,A1,Amount,P01,PJ1,1,1"),
                row(head, "E1,A1,Amount,P01,PJ1,1,1")));
        // Nineteen continuation rows, P02 to P20, follow the P01 row before them. This gives one
        // bill twenty periods, which fails as 第16行.
        for (int p = 2; p <= 20; p++) {
            rows.add(row(",,,,", String.format("E1,A1,Amount,P%02d,PJ1,1,1", p)));
        }
        String message = importRows(view, keys, rows.toArray(new String[0][]));
        // Only the first bill is saved: the row at 第3行 with its continuation row at 第5行, which is
        // why it holds two budget periods.
        DynamicObject bill = DataStore.rows("bgm_adjustbill").get(0);
        assertEquals(String.join("\n", "message: 引入成功1张，失败10张 " + bill.getString("billno"),
                "第14行：version.number编码【Actual】不存在或不可用", "第14行：changetype.number编码【Occupation】不存在或不可用",
                "第14行：datatype.number编码【Actual】不存在或不可用", "第14行：entity.number编码【RatePreset】不存在或不可用",
                "第14行：项目编码【CH1】不存在或不可用", "第15行：changetype.number编码【AC01】不存在或不可用",
                "第6行：导入的业务模型不是当前选中的业务模型", "第7行：科目的成员编码【A2】没有权限或为非明细节点",
                "第8行：调整金额只能保留2位小数", "第9行：调剂组号只能是数字", "第10行：项目.编码为空",
                "第11行：组织 不在业务模型对应的视图里", "第13行：单据分录存在相同的维度组合",
                "第16行：期间成员数量请选择20个以内的期间"), message);

        assertEquals(1, DataStore.rows("bgm_adjustbill").size());
        assertTrue(bill.getString("billno").startsWith("BGM_ADJUSTBILL-"));
        // The bill takes applier 7 and that user's company 500, department 501 and position. It
        // also takes status A, the given business model 21 and model 1.
        assertEquals(List.of(7L, 500L, 501L, 21L, 1L), List.of(bill.getLong("applier.id"), bill.getLong("company.id"),
                bill.getLong("department.id"), bill.getLong("bizmodel.id"), bill.getLong("model.id")));
        assertEquals(List.of("经理", "A", "0"), List.of(bill.getString("position"), bill.getString("billstatus"),
                bill.getString("billtype")));
        assertEquals(2, bill.getDynamicObjectCollection("budgetperiods").size());
        DynamicObject detail = bill.getDynamicObjectCollection("adjdetailentity").get(1);
        assertEquals("0:2", detail.getString("ordersign"));
        // The second detail is the continuation row and keeps its amount of -3.
        assertEquals(-3, detail.getBigDecimal("finaldata").intValue());
        // The first message line, without its prefix, is the description of the last operation
        // log.
        assertEquals(message.split("\n")[0].substring("message: ".length()),
                LogServiceHelper.getLogs().get(LogServiceHelper.getLogs().size() - 1).getOpDescription());

        // billtype "1" on a BG model: no business model and no group number column; the business model is the one given
        DataStore.insert("epm_model", Map.of("id", 1, "number", "M1", "name", "全面预算", "reporttype", "4"));
        view = open("bgm_adjustbill", "OverallBudgetAdjustImportPlugin", "1");
        keys = template(view).get(0);
        assertFalse(keys.contains("bizmodel.number") || keys.contains(D + "groupnum"));
        // The reduced template has no business model or group number columns. Change type AC01,
        // rejected in the run with bill type 0, is accepted here.
        assertTrue(importRows(view, keys, row("V1,CNY,AC01,Budget", "E1,A1,Amount,P01,PJ1,5")).startsWith("message: 引入成功1张，失败0张"));
        bill = DataStore.rows("bgm_adjustbill").get(1);
        assertEquals(List.of("1", 21L), List.of(bill.getString("billtype"), bill.getLong("bizmodel.id")));
    }

    @Test
    void importsExpenseAdjustBills() throws IOException {
        // Version V2 (233) and channel CH2 (292) get permission type 2 for user 7, while V1 (231)
        // and CH1 (291) get type 1. Rows that name V1 or CH1 then fail the permission check.
        DataStore.insert("epm_versionmembertree", Map.of("id", 233, "model", 1, "dimension", 104, "number", "V2", "isactual", "0"));
        DataStore.insert("epm_userdefinedmembertree", Map.of("id", 292, "model", 1, "dimension", 110, "number", "CH2"));
        for (long[] perm : new long[][]{{104, 233, 2}, {104, 231, 1}, {110, 292, 2}, {110, 291, 1}}) {
            DataStore.insert("eb_dimmembperm", Map.of("model", 1, "dimension", perm[0], "bizmodel", 0, "user", 7,
                    "member", perm[1], "permtype", String.valueOf(perm[2])));
        }
        FormView view = open("eb_adjustbill", "ExpenseBudgetAdjustImportPlugin", "0");
        List<String> keys = template(view).get(0);
        // The expense template has no business model, change type or data type columns, and it
        // uses period instead of budgetperiod.
        assertEquals(List.of("version.number", "currency.number", D + "entity.number", D + "account.number",
                D + "period.number", D + "customdim1.number", D + "customdim2.number", D + "adjustdata", D + "groupnum"), keys);
        // The first row and its continuation form the bill. The rows at 第5, 6 and 7行 fail in turn
        // on V1, A2 and CH1.
        String message = importRows(view, keys, row("V2,CNY", "E1,A1,P01,PJ1,CH2,10.25,1"), row(",", "E1,A1,P02,PJ1,CH2,5,1"),
                row("V1,CNY", "E1,A1,P01,PJ1,CH2,1,1"), row("V2,CNY", "E1,A2,P01,PJ1,CH2,1,1"),
                row("V2,CNY", "E1,A1,P01,PJ1,CH1,1,1"));
        DynamicObject bill = DataStore.rows("eb_adjustbill").get(0);
        assertEquals(String.join("\n", "message: 引入成功1张，失败3张 " + bill.getString("billno"), "第5行：版本的成员编码【V1】没有权限或为非明细节点",
                "第6行：科目的成员编码【A2】没有权限或为非明细节点", "第7行：渠道的成员编码【CH1】没有权限或为非明细节点"), message);

        assertEquals(1, DataStore.rows("eb_adjustbill").size());
        // Data type and change type are filled in as Budget and CurrentPeriod even though no
        // column names them.
        assertEquals(List.of("Budget", "CurrentPeriod", "0"), List.of(bill.getString("datatype.number"),
                bill.getString("changetype.number"), bill.getString("billtype")));
        // The multi-period field lists P01 and P02 by their ids 221 and 222, in row order.
        assertEquals(List.of(221L, 222L), bill.getDynamicObjectCollection("multperiod").stream()
                .map(p -> p.getLong("fbasedataid_id")).toList());
    }
}
