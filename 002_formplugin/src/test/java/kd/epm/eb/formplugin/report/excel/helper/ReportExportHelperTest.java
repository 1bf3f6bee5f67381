package kd.epm.eb.formplugin.report.excel.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launch.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

/** Data of examples/f3-data.json: template 3100000401 with page dims Entity (E and below), BudgetPeriod (FY2024, FY2025), Version, DataType. */
class ReportExportHelperTest {

    private static final long MODEL = 3100000001L, TEMPLATE = 3100000401L;

    @Test
    void picksOneMemberPerPageDimension() throws Exception {
        DataStore.clear();
        Host.data(Path.of("../examples/f3-data.json"));
        Host.user(7L);
        // The process row's id is passed to getDimMemberNumberMap; the lookup works on this model
        // and template.
        long process = DataStore.insert("eb_reportprocess", Map.of("model", MODEL, "template", TEMPLATE)).getLong("id");
        // org E1 reports on FY2025 only
        DataStore.insert("eb_dimensionrelation", Map.of("model", MODEL, "bizmodel", 3100000301L, "maindim", "Entity",
                "reldim", "BudgetPeriod", "entryentity", List.of(Map.of("mainmember", "E1", "relmember", "FY2025"))));
        FormView view = Host.open("eb_mobreportlist", new HashMap<>(Map.of("pkId", 3100000501L)));
        ReportExportHelper helper = ReportExportHelper.getInstance();

        List<IPageDimensionEntry> entries = new ArrayList<>(helper.getTemplateModel(TEMPLATE).getPagemembentry());
        // Reversed so the assertion proves that sortPageDimList restores the order and does not
        // just keep the input order.
        java.util.Collections.reverse(entries);
        assertEquals(List.of("Entity", "BudgetPeriod", "Version", "DataType"),
                helper.sortPageDimList(entries).stream().map(e -> e.getDimension().getNumber()).toList());

        // Entity: the org; BudgetPeriod: the leaf the relation allows for E1; Version: the valid default; DataType: the first
        Map<String, String> picked = helper.getDimMemberNumberMap(view, new HashMap<>(), Map.of("Version", 3100000231L), MODEL,
                3100000221L, ProcessTypeEnum.REPORT, 0L, process, TEMPLATE, "E1");
        assertEquals(Map.of("Entity", "E1", "BudgetPeriod", "FY2025", "Version", "V1", "DataType", "D1"), picked);
        // The period id passed in is kept as text in the page cache under CURRENT_PERIOD.
        assertEquals("3100000221", view.getPageCache().get("CURRENT_PERIOD"));

        // without the relation the first period is taken; the member sets come from the page cache of the template
        DataStore.clear();
        Host.data(Path.of("../examples/f3-data.json"));
        // The clear dropped the relation and the first process, so a new process row is inserted.
        // The view opened before the clear is reused.
        long other = DataStore.insert("eb_reportprocess", Map.of("model", MODEL, "template", TEMPLATE)).getLong("id");
        assertEquals("FY2024", helper.getDimMemberNumberMap(view, new HashMap<>(), Map.of(), MODEL, 3100000221L,
                ProcessTypeEnum.REPORT, 0L, other, TEMPLATE, "E1").get("BudgetPeriod"));
    }
}
