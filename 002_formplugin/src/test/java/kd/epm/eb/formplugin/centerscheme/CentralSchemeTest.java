/*
 * Exercises the central scheme list together with its Excel export and import. Each test clears
 * both the entity store and the SQL store, then reloads the same data file as user 7. Schemes are
 * read back as entity rows. Their org, account and checker entries are read by SQL on the epm
 * route, because deleting and importing write those tables directly. Downloads are found through
 * the view's "download <path>" record, and workbooks are read as formatted text. Import tests
 * upload a prepared workbook or the downloaded template with rows added, press btnok, and read the
 * error workbook downloaded afterwards.
 */
package kd.epm.eb.formplugin.centerscheme;

import static kd.epm.eb.formplugin.Views.last;
import static kd.epm.eb.formplugin.Views.lastShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.launch.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

class CentralSchemeTest {

    private static final String ENTRY = "entryentity";

    @BeforeEach
    void load() throws IOException {
        // Entity rows and SQL tables are kept apart, so both are cleared; leftovers in either
        // would change the row counts checked below.
        DataStore.clear();
        DB.clear();
        Host.data(Path.of("../examples/f8.json"));
        Host.user(7L);
    }

    /**
     * One field of every list row, in display order; an empty list gives an empty result.
     */
    private static List<String> column(FormView view, String field) {
        return view.getModel().getEntryEntity(ENTRY).stream().map(r -> r.getString(field)).toList();
    }

    /**
     * Returns null when no scheme has the number, which the delete and failed-import checks rely
     * on.
     */
    private static DynamicObject scheme(String number) {
        return DataStore.rows("eb_centralscheme").stream().filter(r -> number.equals(r.getString("number")))
                .findFirst().orElse(null);
    }

    /**
     * Runs a one-parameter query and joins each row's columns with commas. For example, forgid
     * 103, fcollectorgid 102, forgscope 10 and fseq 1 give "103,102,10,1".
     */
    private static List<String> sqlRows(String sql, Object id) {
        return DB.query(DBRoute.of("epm"), sql, new Object[] { id }, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(String.join(",", row));
            }
            return rows;
        });
    }

    /** The sheet's rows, each cell as text ("" when blank). */
    private static List<List<String>> sheet(Path file, int index) throws IOException {
        // DataFormatter gives each cell as displayed text and gives "" for a missing cell. A
        // missing row yields an empty list, and a row ends at its last written cell, so trailing
        // blanks are absent.
        try (Workbook wb = WorkbookFactory.create(file.toFile())) {
            Sheet sheet = wb.getSheetAt(index);
            DataFormatter formatter = new DataFormatter();
            List<List<String>> rows = new ArrayList<>();
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                List<String> cells = new ArrayList<>();
                for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                    cells.add(formatter.formatCellValue(row.getCell(c)));
                }
                rows.add(cells);
            }
            return rows;
        }
    }

    private static Path download(FormView view) {
        // The download is usually the last record. After an import that shows a tip, the download
        // is the record before it.
        String record = last(view).startsWith("download ") ? last(view) : view.getRecords().get(view.getRecords().size() - 2);
        return Path.of(record.substring("download ".length()));
    }

    @Test
    void listShowsTheSchemesOfTheChosenModel() {
        FormView view = Host.open("eb_centralschemelist", new HashMap<>());
        // The model field is filtered to report type 5 or model 1. Each list row joins the names
        // of the scheme's orgs, accounts and approvers with their scopes.
        assertEquals("[reporttype = '5' or (id = 1)]", String.valueOf(view.getStates().get("model.qfilters")));
        assertEquals(List.of("CS01", "CS02"), column(view, "schemenumber"));
        DynamicObject row = view.getModel().getEntryEntity(ENTRY).get(0);
        assertEquals("华南|经营模型|1|收入_成员及所有下级|广州仅成员本身;深圳仅成员本身|张三|E01|李四|张三",
                String.join("|", row.getString("orgname"), row.getString("bizrange"), row.getString("status"),
                        row.getString("approveaccount"), row.getString("approveorg"), row.getString("approvers"),
                        row.getString("collectentitynumber"), row.getString("modifier"), row.getString("creater")));

        // Changing the model reloads the list and stores the choice in eb_userselect.
        Host.set(view, "model", 2L, 0);
        assertEquals(List.of("CS03"), column(view, "schemenumber"));
        assertEquals(2L, DataStore.rows("eb_userselect").get(0).getLong("model"));
        // Rows inserted directly show up only after something reloads the list: here the refresh
        // item, and then the addcloseback callback.
        DataStore.insert("eb_centralscheme", Map.of("number", "CS05", "name", "新归口", "model", 2L, "status", true));
        Host.item(view, "btn_refresh");
        assertEquals(List.of("CS03", "CS05"), column(view, "schemenumber"));
        DataStore.insert("eb_centralscheme", Map.of("number", "CS06", "name", "又一归口", "model", 2L, "status", true));
        Host.closed(view, "addcloseback", null);
        assertEquals(List.of("CS03", "CS05", "CS06"), column(view, "schemenumber"));
    }

    @Test
    void addAndEditOpenTheSchemeInANewTab() {
        FormView view = Host.open("eb_centralschemelist", new HashMap<>());
        // Add opens the scheme form in a new main tab in ADDNEW status and passes the current
        // model. The link on row 1 opens scheme 502 in EDIT, with its id as both pk and custom
        // param.
        Host.item(view, "btn_add");
        BaseShowParameter add = (BaseShowParameter) lastShown(view);
        assertEquals("eb_centralscheme|ADDNEW|MainNewTabPage|addcloseback|1", String.join("|", add.getFormId(),
                add.getStatus().name(), add.getOpenStyle().getShowType().name(), add.getCloseCallBack().getActionId(),
                String.valueOf(add.getCustomParam("model"))));
        Host.link(view, ENTRY, "schemename", 1);
        BaseShowParameter edit = (BaseShowParameter) lastShown(view);
        assertEquals(OperationStatus.EDIT, edit.getStatus());
        assertEquals("502", edit.getPkId());
        assertEquals("502", edit.getCustomParam("id"));

        // With no model the list is empty, and add is refused with a tip.
        Host.set(view, "model", null, 0);
        assertEquals(List.of(), column(view, "schemenumber"));
        Host.item(view, "btn_add");
        assertEquals("tip: 请先选择体系。", last(view));
    }

    @Test
    void closeSkipsSchemesInUseAndDeleteRemovesClosedOnes() {
        FormView view = Host.open("eb_centralschemelist", new HashMap<>());
        Host.select(view, ENTRY, List.of(0, 1));
        // Enabling both rows turns CS02 on. The delete that follows is then refused because a
        // selected scheme is enabled.
        Host.item(view, "btn_enable");
        assertTrue(scheme("CS02").getBoolean("status"));
        // the list was refreshed: the user selects again
        Host.select(view, ENTRY, List.of(0, 1));
        Host.item(view, "btn_del");
        assertEquals("tip: 不能删除启用的审批组织。", last(view));

        // Close skips CS01, which an approval scheme uses, with a tip naming both schemes. It
        // closes CS02 and ends with a success message, so the status column reads 1 then 0.
        Host.item(view, "btn_unable");
        assertTrue(view.getRecords().contains("tip: 归口方案[华南归口]被审批方案[年度审批]引用，不能禁用。"));
        assertEquals("success: 关闭成功。", last(view));
        assertTrue(scheme("CS01").getBoolean("status"));
        assertFalse(scheme("CS02").getBoolean("status"));
        assertEquals(List.of("1", "0"), column(view, "status"));

        Host.select(view, ENTRY, List.of(0, 1));
        // Delete counts only the one closed scheme and asks first. On Yes it removes CS02 with its
        // org, account and checker rows, and leaves CS01's two org rows.
        Host.item(view, "btn_del");
        assertTrue(last(view).contains("是否删除这1个关闭的方案?"));
        Host.confirm(view, "confirmDel", MessageBoxResult.Yes);
        assertNull(scheme("CS02"));
        assertEquals(List.of("CS01"), column(view, "schemenumber"));
        assertEquals(List.of(), sqlRows("select fid from t_eb_centralschemeorg where fid = ?", 502));
        assertEquals(List.of(), sqlRows("select fid from t_eb_centralschemeaccount where fid = ?", 502));
        assertEquals(List.of(), sqlRows("select fpkid from t_eb_centralschemechecker where fentryid = ?", 9002));
        assertEquals(2, sqlRows("select fid from t_eb_centralschemeorg where fid = ?", 501).size());
    }

    @Test
    void exportWritesOneRowPerSchemeWithContinuationRows() throws IOException {
        FormView view = Host.open("eb_centralschemelist", new HashMap<>());
        Host.select(view, ENTRY, List.of(0, 1));
        // Headers sit on row index 2 and schemes start at index 3. A scheme's extra orgs go on
        // continuation rows with the scheme columns blank, so CS01 takes rows 3 and 4, CS02 takes
        // rows 5 and 6, and the sheet has seven rows in all.
        Host.item(view, "btn_export");
        Path file = download(view);
        assertTrue(file.getFileName().toString().matches("归口方案\\d{8}\\.xlsx"));
        List<List<String>> rows = sheet(file, 0);
        assertEquals("*归口方案编码", rows.get(2).get(0));
        assertEquals(List.of("CS01", "华南归口", "BM01", "经营模型", "E01", "华南", "E0101", "广州", "仅成员本身", "A01", "收入",
                "成员及所有下级", "U07", "张三", "启用"), rows.get(3));
        assertEquals(List.of("", "", "", "", "", "", "E0102", "深圳", "仅成员本身", "", "", "", "", ""), rows.get(4));
        assertEquals("CS02|关闭", rows.get(5).get(0) + "|" + rows.get(5).get(14));
        assertEquals("A01|所有下级_仅明细", rows.get(6).get(9) + "|" + rows.get(6).get(11));
        assertEquals(7, rows.size());
        try (Workbook wb = WorkbookFactory.create(file.toFile())) {
            assertEquals("归口方案|维度范围对照表|模板使用说明",
                    wb.getSheetName(0) + "|" + wb.getSheetName(1) + "|" + wb.getSheetName(2));
        }
        // The second sheet lists the model's business models from row index 2.
        assertEquals(List.of("", "BM01", "经营模型"), sheet(file, 1).get(2).subList(0, 3));
    }

    @Test
    void rangeSheetOfAModelWithoutBusinessModelsHasOnlyItsHeaders() throws IOException {
        // Model 2 has no business models, so the range sheet holds only its two header rows.
        FormView view = Host.open("epm_import", new HashMap<>(Map.of("model", 2L)));
        Host.click(view, "btndownload");
        assertEquals(2, sheet(download(view), 1).size());
    }

    @Test
    void importDialogOpensAndGivesTheBlankTemplate() throws IOException {
        FormView list = Host.open("eb_centralschemelist", new HashMap<>());
        // Import opens epm_import as a modal with no configured plugins and the scheme import
        // plugin as its only custom plugin. Its custom params are reused to open the dialog
        // directly.
        Host.item(list, "btn_import");
        FormShowParameter shown = lastShown(list);
        assertEquals("epm_import", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(List.of(), shown.getFormConfig().getPlugins());
        assertEquals(List.of(CentralSchemeImportPlugin.class.getName()), shown.getCustPlugins());
        assertEquals("export_import", shown.getCloseCallBack().getActionId());

        FormView dialog = Host.open("epm_import", new HashMap<>(shown.getCustomParams()));
        Host.click(dialog, "btndownload");
        Path file = download(dialog);
        assertTrue(file.getFileName().toString().matches("归口方案引入模板\\d{8}\\.xlsx"));
        List<List<String>> rows = sheet(file, 0);
        // The blank template holds just the title, an empty row and the headers, e.g. approver
        // code in column 12 and status in column 14.
        assertEquals(3, rows.size());
        assertEquals("归口方案引入模板", rows.get(0).get(0));
        assertEquals("*审批人编码", rows.get(2).get(12));
        assertEquals("*状态", rows.get(2).get(14));
        assertEquals("bizRange", sheet(file, 1).get(1).get(1));
        assertEquals("模板使用说明信息", sheet(file, 2).get(0).get(0));
    }

    @Test
    void importRecreatesAnExistingNumberOnlyWhenUpdating() throws IOException {
        FormView view = Host.open("epm_import", new HashMap<>(Map.of("model", 1L)));
        // btnok without an upload only records an error.
        Host.click(view, "btnok");
        assertEquals("error: 请先上传附件。", last(view));
        Host.upload(view, "attachmentpanelap", Path.of("../examples/f8-import.xlsx"));

        // In the default mode, an existing number such as CS01 is an error. The error workbook
        // lists each failed row with its message and number, and CS01 keeps its old name. Row
        // index 5 carries CS04 with an empty message.
        Host.click(view, "btnok");
        assertEquals("tip: 导入出错，请查看导入错误详情。", last(view));
        List<List<String>> errors = sheet(download(view), 0);
        assertEquals("错误详情如下", errors.get(2).get(0));
        assertEquals(List.of("体系中已存在该编码的方案", "CS01"), errors.get(3).subList(0, 2));
        assertEquals(List.of("", "CS04"), errors.get(5).subList(0, 2));
        assertEquals("华南归口", scheme("CS01").getString("name"));

        // Radio value 2 is update mode. CS01 is rewritten in place and keeps id 501, creator 7 and
        // its stored creation date, while CS04 is created.
        Host.set(view, "radiogroupfield", "2", 0);
        Host.click(view, "btnok");
        assertEquals("success: 导入成功。", last(view));
        DynamicObject cs01 = scheme("CS01");
        assertEquals("501|华南归口新|7|true", String.join("|", cs01.getString("id"), cs01.getString("name"),
                cs01.getString("creater.id"), cs01.getString("status")));
        assertEquals("2024-01-02", String.format("%tF", cs01.getDate("createdate")));
        DynamicObject cs04 = scheme("CS04");
        assertEquals("华北新归口|41|105|false", String.join("|", cs04.getString("name"), cs04.getString("bizrange.id"),
                cs04.getString("entitynumber.id"), cs04.getString("status")));

        // Each org row stores its collecting org, scope and sequence, e.g. CS01 gets orgs 103 and
        // 104 under 102 with scope 10.
        String orgs = "select forgid, fcollectorgid, forgscope, fseq from t_eb_centralschemeorg where fid = ? order by fseq";
        assertEquals(List.of("103,102,10,1", "104,102,10,2"), sqlRows(orgs, 501));
        assertEquals(List.of("105,105,10,1"), sqlRows(orgs, cs04.getLong("id")));
        String accounts = "select faccountid, faccountscope from t_eb_centralschemeaccount where fid = ?";
        assertEquals(List.of("202,50"), sqlRows(accounts, 501));
        assertEquals(List.of("203,10"), sqlRows(accounts, cs04.getLong("id")));
        // Checkers link to org entries by fentryid. Ordering by org sequence and then id gives 7,
        // 8 for each of CS01's two orgs.
        String checkers = "select c.fbasedataid from t_eb_centralschemechecker c join t_eb_centralschemeorg o"
                + " on o.fentryid = c.fentryid where o.fid = ? order by o.fseq, c.fbasedataid";
        assertEquals(List.of("7", "8", "7", "8"), sqlRows(checkers, 501));
        assertEquals(List.of("8"), sqlRows(checkers, cs04.getLong("id")));

        // the list reads the rows the import wrote by SQL as the schemes' entries
        FormView list = Host.open("eb_centralschemelist", new HashMap<>());
        // A newly opened list reads the SQL-written entries back, so CS01 now shows both
        // approvers, joined by semicolons.
        assertEquals(List.of("CS02", "CS04", "CS01"), column(list, "schemenumber"));
        List<String> cells = new ArrayList<>();
        for (DynamicObject row : List.of(list.getModel().getEntryEntity(ENTRY).get(2), list.getModel().getEntryEntity(ENTRY).get(1))) {
            cells.add(String.join("|", row.getString("approveaccount"), row.getString("approveorg"),
                    row.getString("approvers"), row.getString("collectentitynumber")));
        }
        assertEquals(List.of("收入_成员及所有下级|广州仅成员本身;深圳仅成员本身|张三;李四|E01", "主营收入_仅成员本身|华北仅成员本身|李四|E02"),
                cells);
    }

    @Test
    void importChecksEveryRow() throws IOException {
        FormView view = Host.open("epm_import", new HashMap<>(Map.of("model", 1L)));
        // Update mode, and the downloaded template whose data rows start at index 3.
        Host.set(view, "radiogroupfield", "2", 0);
        Host.click(view, "btndownload");
        // Each row breaks its own rules. They are: a bad code and name; a name already used under
        // another business model; a root org with a bad range, unknown account, unknown approver
        // and bad status; a continuation row with no range; closing a referenced scheme; and a row
        // cut short before the status.
        String[][] rows = {
            { "CS-1", "坏名!", "BM01", "", "E01", "", "E0101", "", "仅成员本身", "A01", "", "仅成员本身", "U07", "", "启用" },
            { "CS02", "华南归口", "BM09", "", "E01", "", "E0101", "", "仅成员本身", "A01", "", "仅成员本身", "U07", "", "启用" },
            { "CS07", "七号", "BM01", "", "E01", "", "Entity", "", "成员及所有下级", "A02", "", "仅成员本身", "U99", "", "停用" },
            { "", "", "", "", "", "", "E0101", "", "", "", "", "", "U98", "", "" },
            { "CS01", "华南归口", "BM01", "", "E01", "", "E0101", "", "仅成员本身", "A01", "", "仅成员本身", "U07", "", "关闭" },
            { "CS08", "八号", "BM01", "", "E01", "", "E0101", "", "仅成员本身", "A01", "", "仅成员本身", "U07" } };
        Host.upload(view, "attachmentpanelap", workbook(download(view), "f8-checks.xlsx", 3, rows));
        Host.click(view, "btnok");
        // Error rows 3 to 8 line up with the six uploaded rows. Several faults of one row are
        // joined with commas.
        List<String> errors = sheet(download(view), 0).subList(3, 9).stream().map(r -> r.get(0)).toList();
        assertEquals(List.of("编码只可包含半角数字和半角字母,名称格式只可包含中英文,数字或英文括号、横杠、下划线。",
                "体系中已存在该名称的方案,更新数据时不能修改业务模型,原业务模型为(BM01)",
                "审批编制组织不能选取根节点,审批编制组织范围不合法,该业务模型下不存在该审批科目,不存在该审批人,状态只可以为‘启用’或‘关闭’",
                "请填写审批组织范围,不存在该审批人",
                "该归口方案被审批方案(年度审批)引用，不能关闭。",
                "必录项未填"), errors);
        // CS07 is not saved, because its row failed.
        assertNull(scheme("CS07"));
    }

    /** The template with the rows written from row index firstRow on (3 is the first data row). */
    private static Path workbook(Path template, String name, int firstRow, String[][] rows) throws IOException {
        // Written under target/upload, which is created if absent. The template's header rows are
        // kept, and rows are created from firstRow on.
        Path file = Path.of("target", "upload", name);
        Files.createDirectories(file.getParent());
        try (Workbook wb = WorkbookFactory.create(template.toFile()); OutputStream out = Files.newOutputStream(file)) {
            for (int r = 0; r < rows.length; r++) {
                Row row = wb.getSheetAt(0).createRow(firstRow + r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        return file;
    }

    @Test
    void importChecksOrphanRowsAndNamesAndJoinsTheBlocksOfOneNumber() throws IOException {
        FormView view = Host.open("epm_import", new HashMap<>(Map.of("model", 1L)));
        Host.set(view, "radiogroupfield", "2", 0);
        Host.click(view, "btndownload");
        Path template = download(view);
        // rows from index 4: the first data row is blank
        Host.upload(view, "attachmentpanelap", workbook(template, "f8-names.xlsx", 4, new String[][] {
            { "", "", "", "", "", "", "E0101", "", "仅成员本身", "", "", "", "U07", "", "" },
            { "CS10", "华北归口", "BM01", "", "E02", "", "E02", "", "仅成员本身", "A0101", "", "仅成员本身", "U08", "", "启用" } }));
        Host.click(view, "btnok");
        List<List<String>> errors = sheet(download(view), 0);
        // Row index 4 is a continuation with no scheme before it, so it fails as missing required
        // fields. CS10 fails because its name is already used.
        assertEquals(List.of("必录项未填", "体系中已存在该名称的方案"), List.of(errors.get(4).get(0), errors.get(5).get(0)));
        assertNull(scheme("CS10"));

        view = Host.open("epm_import", new HashMap<>(Map.of("model", 1L)));
        Host.set(view, "radiogroupfield", "2", 0);
        // Two CS09 blocks separated by CS10 are joined into one scheme instead of being rejected.
        Host.upload(view, "attachmentpanelap", workbook(template, "f8-blocks.xlsx", 4, new String[][] {
            { "CS09", "九号", "BM01", "", "E01", "", "E0101", "", "仅成员本身", "A01", "", "仅成员本身", "U07", "", "启用" },
            { "CS10", "十号", "BM01", "", "E02", "", "E02", "", "仅成员本身", "A0101", "", "仅成员本身", "U08", "", "启用" },
            { "CS09", "九号", "BM01", "", "E01", "", "E01", "", "仅成员本身", "A01", "", "仅成员本身", "U08", "", "启用" } }));
        Host.click(view, "btnok");
        assertEquals("success: 导入成功。", last(view));
        // both CS09 blocks are kept, and E01 itself is the common ancestor of E0101 and E01
        String orgs = "select forgid, fcollectorgid from t_eb_centralschemeorg where fid = ? order by fseq";
        // Both CS09 org rows collect at 102: E0101 (103) and E01 (102) share E01 itself as their
        // ancestor.
        assertEquals(List.of("103,102", "102,102"), sqlRows(orgs, scheme("CS09").getLong("id")));
    }
}
