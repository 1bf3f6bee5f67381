/*
 * Tests three things: how a stored examine check report is read back and turned into failing
 * member combinations, how annotated cells are matched to examine items, and that a single-report
 * check request keeps its check ranges when copied. The first test builds a model, its dimensions,
 * a dataset and a report in DataStore. It loads the report with BusinessDataServiceHelper, wraps
 * it in ExamineCheckReport and passes it to ExamineReportUtils.getNoPassMemberGroup. Helper
 * methods at the end build the cells, dimension rows, report entries, result items and rows that
 * the tests share.
 */
package kd.epm.eb.common.examine.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultRow;
import kd.epm.eb.common.examine.domain.report.ExamineReportOtherInfo;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExamineReportUtilsTest {

    private static final String REPORT = "eb_examinecheckreport";

    /**
     * Each test starts from an empty DataStore, so rows and ids inserted by one test do not show
     * up in another.
     */
    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @Test
    void storedReportGivesTheFailedMemberCombinations() {
        // The dseq values 1 to 4 fix the model's dimension order. Version belongs to the model but
        // not to the dataset, so it never appears in the result.
        long modelId = DataStore.insert("epm_model", Map.of("number", "M1", "name", "M1")).getLong("id");
        long entity = dimension(modelId, "Entity", 1);
        long account = dimension(modelId, "Account", 2);
        long period = dimension(modelId, "BudgetPeriod", 3);
        dimension(modelId, "Version", 4);
        // dimensions listed out of model order: the result follows the model's order
        long datasetId = DataStore.insert("eb_dataset", Map.of("entryentity",
                List.of(Map.of("dimension", period), Map.of("dimension", entity), Map.of("dimension", account)))).getLong("id");

        // E1 fails: item 1 (two related rows, one nested; a non-intersection row and a row without key are left out),
        // item 2 passes, item 3 adds one more row, item 4 has no child list
        ExamineCheckResultItem item1 = item(ExamineRowCheckResultEnum.NoPass, "P1",
                row("k1", Map.of("Account", "A1"), true,
                        row("k2", Map.of("Account", "A2", "Entity", "Org2"), true)),
                row("k3", Map.of("Account", "A3"), false),
                row("", Map.of("Account", "A4"), true));
        ExamineCheckResultItem item2 = item(ExamineRowCheckResultEnum.Pass, "P9", row("k5", Map.of("Account", "A5"), true));
        ExamineCheckResultItem item3 = item(ExamineRowCheckResultEnum.NoPass, "P2", row("k4", Map.of("Account", "A1"), true));
        ExamineCheckResultItem noChildRows = item(ExamineRowCheckResultEnum.NoPass, "P3");
        noChildRows.setChildRow(null);
        ExamineCheckResultItem passedRowsOnly = item(ExamineRowCheckResultEnum.Pass, "P1", row("k6", Map.of("Account", "A6"), true));
        Map<String, Object> header = new HashMap<>();
        header.put("number", "R-001");
        header.put("createdate", "2024-03-01");
        header.put("model", modelId);
        header.put("dataset", datasetId);
        header.put("template", 71L);
        header.put("reportprocess", 72L);
        header.put("checkresult", "3");
        header.put("executetype", TriggerEventEnum.COMMIT.getNumber());
        header.put("creater", 73L);
        header.put("examine_annotation", 74L);
        header.put("checkreportforexamine", List.of(
                entry("E1", "3", List.of(item1, item2, item3, noChildRows)),
                entry("E2", "1", List.of(item1)),
                entry("E3", "3", List.of(passedRowsOnly))));
        // The checkresult code "3" reads back as NoPass and "1" as Pass, as the assertions below
        // show. Each of the three entries carries its examine number, result code and JSON other
        // info.
        long reportId = DataStore.insert(REPORT, header).getLong("id");

        ExamineCheckReport report = ExamineCheckReport.of(BusinessDataServiceHelper.loadSingle(reportId, REPORT));
        assertEquals("R-001", report.getNumber());
        assertEquals(datasetId, report.getDatasetId());
        assertEquals(72L, report.getReportProcessId());
        assertEquals(ExamineCheckResultEnum.NoPass, report.getExamineCheckResultEnum());
        assertEquals(TriggerEventEnum.COMMIT, report.getTargetEvent());
        assertEquals(73L, report.getExecutorId());
        assertEquals(List.of("E1", "E2", "E3"), report.getExamineNumberList());
        assertEquals(ExamineCheckResultEnum.Pass, report.getExamineCheckResultForExamineList().get(1).getExamineCheckResultEnum());

        // Worked through: only E1 qualifies, since E2's result is Pass and E3 has only a passing
        // item. Its keys join Entity from sameMembers (Org1), the row's diff members and the
        // item's iteration member. k1 gives Org1|A1|P1, the nested k2 overrides Entity to give
        // Org2|A2|P1, and item 3's k4 gives Org1|A1|P2. The non-intersection k3, the keyless row,
        // item 2 and the null child list add nothing.
        List<ExamineCheckMemGroup> groups = ExamineReportUtils.getNoPassMemberGroup(modelId, datasetId, report);
        assertEquals(1, groups.size());
        assertEquals("E1", groups.get(0).getExamineNumber());
        assertEquals(List.of("Entity", "Account", "BudgetPeriod"), Arrays.asList(groups.get(0).getDimNums()));
        assertEquals(Set.of("Org1|A1|P1", "Org2|A2|P1", "Org1|A1|P2"),
                groups.get(0).getMemberKeys().stream().map(keys -> String.join("|", keys)).collect(Collectors.toSet()));

        // The report-level result gates the whole lookup: once it is Pass, the same failing
        // entries yield an empty list.
        report.setExamineCheckResultEnum(ExamineCheckResultEnum.Pass);
        assertTrue(ExamineReportUtils.getNoPassMemberGroup(modelId, datasetId, report).isEmpty());
    }

    @Test
    void annotatedCellIsRelatedOnlyWhenEveryDimensionMatches() {
        // The item fixes Entity and Account, and the iteration scope allows P1 or P2 for
        // BudgetPeriod; a full cell must agree on all three to relate.
        ExamineItem item = new ExamineItem("k1", 1L, Map.of("Entity", "Org1", "Account", "A1"));
        Map<String, Set<String>> iterScope = Map.of("BudgetPeriod", Set.of("P1", "P2"));
        assertTrue(ExamineReportUtils.checkRelate(cell("Org1", "A1", "P2"), item, iterScope));
        assertFalse(ExamineReportUtils.checkRelate(cell("Org1", "A1", "P3"), item, iterScope));
        assertFalse(ExamineReportUtils.checkRelate(cell("Org1", "A2", "P1"), item, iterScope));
        // a dimension outside the item and outside the iteration scope does not matter
        assertTrue(ExamineReportUtils.checkRelate(Map.of("Entity", "Org1", "Version", "V1"), item, iterScope));

        // The second overload takes the parts separately: sameMembers and diffMembers must match
        // the cell, and BudgetPeriod, listed in diffDimNumMap, must match the iteration member P1.
        // Each false case below breaks exactly one of these.
        Map<String, String> sameMembers = Map.of("Entity", "Org1");
        Map<String, Integer> diffDimNumMap = Map.of("BudgetPeriod", 0);
        Map<String, String> diffMembers = Map.of("Account", "A1");
        assertTrue(ExamineReportUtils.checkRelate(cell("Org1", "A1", "P1"), sameMembers, diffDimNumMap, List.of("P1"), diffMembers));
        assertFalse(ExamineReportUtils.checkRelate(cell("Org1", "A1", "P2"), sameMembers, diffDimNumMap, List.of("P1"), diffMembers));
        assertFalse(ExamineReportUtils.checkRelate(cell("Org2", "A1", "P1"), sameMembers, diffDimNumMap, List.of("P1"), diffMembers));
    }

    @Test
    void singleReportRequestWithCheckRangesSerialises() {
        ReportCheckRange range = new ReportCheckRange();
        range.setCheckRangeList(List.of(new CheckRange(2, new HashMap<>(Map.of("Entity", 0L)),
                new HashMap<>(Map.of("Entity", Set.of("Org1", "Org2"))))));
        SingleExamineCheckRequest request = new SingleExamineCheckRequest();
        request.setReportCheckRange(range);
        // The copy must return the Entity member set held inside the first CheckRange unchanged.
        SingleExamineCheckRequest copy = (SingleExamineCheckRequest) ObjectSerialUtil.deepCopy(request);
        assertEquals(Set.of("Org1", "Org2"), copy.getReportCheckRange().getCheckRangeList().get(0).getCheckRange().get("Entity"));
    }

    /**
     * A cell over the three dataset dimensions, in the same order used by the expected member
     * keys.
     */
    private static Map<String, String> cell(String entity, String account, String period) {
        return Map.of("Entity", entity, "Account", account, "BudgetPeriod", period);
    }

    /**
     * Inserts a dimension row whose seq becomes dseq, the model order that getNoPassMemberGroup
     * follows.
     */
    private static long dimension(long modelId, String number, int seq) {
        return DataStore.insert("epm_dimension", Map.of("model", modelId, "number", number, "name", number, "dseq", seq)).getLong("id");
    }

    /**
     * Each call inserts a new eb_examine row. Every entry shares the same other info: Entity fixed
     * to Org1 by sameMembers and BudgetPeriod as the only diff dimension, with the given items
     * serialized to JSON.
     */
    private static Map<String, Object> entry(String examineNumber, String result, List<ExamineCheckResultItem> items) {
        DynamicObject examine = DataStore.insert("eb_examine", Map.of("number", examineNumber));
        ExamineReportOtherInfo otherInfo = new ExamineReportOtherInfo();
        otherInfo.setSameMembers(Map.of("Entity", "Org1"));
        otherInfo.setDiffDimensions(List.of("BudgetPeriod"));
        otherInfo.setExamineCheckResultItemList(items);
        return Map.of("examine", examine.getLong("id"), "checkresutdetail", result, "otherinfo", JsonUtils.getJsonString(otherInfo));
    }

    /**
     * The main row's result decides whether the item counts as failed. Each item carries exactly
     * one iteration member, which supplies the BudgetPeriod value in the expected keys.
     */
    private static ExamineCheckResultItem item(ExamineRowCheckResultEnum mainResult, String itrMember, ExamineCheckResultRow... childRows) {
        ExamineCheckResultRow mainRow = new ExamineCheckResultRow();
        mainRow.setCheckResult(mainResult);
        ExamineCheckResultItem item = new ExamineCheckResultItem();
        item.setMainRow(mainRow);
        item.setItrMemberList(List.of(itrMember));
        item.setChildRow(List.of(childRows));
        return item;
    }

    /**
     * An empty childRows array is stored as null, not as an empty list.
     */
    private static ExamineCheckResultRow row(String memberKey, Map<String, String> diffMembers, boolean intersection,
                                             ExamineCheckResultRow... childRows) {
        ExamineCheckResultRow row = new ExamineCheckResultRow();
        row.setMemberKey(memberKey);
        row.setDiffMembers(diffMembers);
        row.setIntersection(intersection);
        row.setChildRows(childRows.length == 0 ? null : List.of(childRows));
        return row;
    }
}
