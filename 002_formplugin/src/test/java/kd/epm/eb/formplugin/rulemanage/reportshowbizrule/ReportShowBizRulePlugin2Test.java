/*
 * Opens the rule display page for one cell of model RM. It shows the number and name of the rule
 * that computes the cell, its formula with each operand's value, the path of rules followed so
 * far, and the cell's members in the dimension grid. Clicking an operand traces into the rule that
 * computes it and extends the path, and clicking a path entry goes back. The buttons open the rule
 * editor, the relation graph and data tracking for the rule in view. Each test clears DataStore,
 * loads the example data and runs as user 7.
 */
package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import static kd.epm.eb.formplugin.Views.last;
import static kd.epm.eb.formplugin.Views.lastShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.launch.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

/** Model RM of examples/f6-data.json: R01 A3 = A1 + A2 * 2, R02 A1 = A4 / 2 (leaf cells), cube cells of E1/Money/FY2026. */
class ReportShowBizRulePlugin2Test {

    @BeforeEach
    void load() throws Exception {
        DataStore.clear();
        Host.data(Path.of("../examples/f6-data.json"));
        Host.user(7L);
    }

    private static FormView open(String account, Map<String, Object> more, FormView parent) {
        // Copied into a HashMap because Map.of is immutable and the fixed parameters are added
        // below.
        Map<String, Object> params = new HashMap<>(more);
        params.put("allDimNum", Map.of("Account", account, "Entity", "E1", "Metric", "Money", "BudgetPeriod", "FY2026"));
        params.put("modelId", 3000000001L);
        params.put("dataSetId", 3000000011L);
        params.put("templateId", 3000000021L);
        return Host.open("eb_reportshowbizrule", params, parent);
    }

    /** The texts of a panel drawn at run time, one per item: its labels joined by a space. */
    @SuppressWarnings("unchecked")
    private static String panel(FormView view, String key) {
        // An item with nested items gives its labels joined by a space, other items give their own
        // name, and items are joined by " | ". A formula therefore reads operand, operator,
        // operand.
        List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) view.getStates().get(key + ".metadata")).get("items");
        return items.stream().map(item -> item.containsKey("items") ? ((List<Map<String, Object>>) item.get("items")).stream()
                .map(label -> String.valueOf(label.get("name"))).collect(Collectors.joining(" ")) : String.valueOf(item.get("name")))
                .collect(Collectors.joining(" | "));
    }

    @Test
    void showsTheRuleOfTheCellOrClosesWithoutOne() {
        FormView view = open("A3", Map.of("dataunit", "2"), null);
        assertEquals("R01", view.getStates().get("rulenumbertap.text"));
        assertEquals("费用合计", view.getStates().get("rulenametap.text"));
        // currency in hundreds by the default pattern
        assertEquals("A3(费用合计) 18,345.00 | = | A1(差旅费) 12,345.00 | + | A2(人数) 3,000.00 | * | 2", panel(view, "formulashowpanel"));
        assertEquals("R01", panel(view, "bizshowpathpanel"));
        assertEquals("A3(费用合计)", view.getModel().getValue("bizruledim1", 0));
        assertEquals("FY2026(2026年)", view.getModel().getValue("bizruledim4", 0));
        // Column 4 holds BudgetPeriod under the period caption, and with four dimensions shown,
        // column 5 is hidden.
        assertEquals("期间", view.getStates().get("bizruledim4.caption"));
        assertEquals(false, view.getStates().get("bizruledim5.visible"));

        // A4 has no rule, so the tip lands on the parent view and the new page closes itself.
        FormView none = open("A4", Map.of(), view);
        assertEquals("tip: 没有匹配上规则", last(view));
        assertTrue(none.isClosed());
    }

    @Test
    void tracesMembersAndGoesBackAlongThePath() {
        // The Money pattern #,##0 shows whole cube values, with no scaling and no decimals.
        FormView view = open("A3", Map.of("metricCellStyleInfo", "[{\"metricNumber\": \"Money\", \"fm\": \"#,##0\"}]"), null);
        assertTrue(panel(view, "formulashowpanel").startsWith("A3(费用合计) 1,834,500 | = | A1(差旅费) 1,234,500"));
        // Operands are numbered from 1 in formula order, so 1 is A1 and 2 is A2. No rule computes
        // A2, so it cannot be traced.
        Host.click(view, "formult`2-val");
        assertEquals("tip: 该成员不可继续追溯", last(view));

        Host.click(view, "formult`1-val");
        assertEquals("R02", view.getStates().get("rulenumbertap.text"));
        // 2,469,000 / 2 = 1,234,500.
        assertEquals("A1(差旅费) 1,234,500 | = | A4(年度差旅) 2,469,000 | / | 2", panel(view, "formulashowpanel"));
        assertEquals("R01> | R02", panel(view, "bizshowpathpanel"));
        // Clicking the operand's names puts that member, A4, into the dimension grid.
        Host.click(view, "formult`1-names");
        assertEquals("A4(年度差旅)", view.getModel().getValue("bizruledim1", 0));

        Host.click(view, "showpath-name_R01");
        assertEquals("R01", view.getStates().get("rulenumbertap.text"));
        assertEquals("A3(费用合计)", view.getModel().getValue("bizruledim1", 0));
    }

    @Test
    void opensTheRuleTheGraphAndTheTracking() {
        FormView view = open("A3", Map.of("analysisCanvasId", 3000000031L, "analysisBoxId", 3000000032L), null);
        // Tracing into R02 first makes rule 62 the one in view for the editor and the graph. The
        // tracking parameter, though, starts with id 61, which is R01 at the start of the path.
        Host.click(view, "formult`1-val");
        Host.click(view, "rulenumbertap");
        assertEquals("eb_ruleedit", lastShown(view).getFormId());
        assertTrue(String.valueOf(lastShown(view).getCustomParam("kd.epm.eb.common.rule.edit.OpenRulePojo"))
                .matches(".*\"ruleIdLongList\":\\[62].*\"readonlyBoolean\":true.*"));
        Host.click(view, "relation_graph");
        assertEquals(62L, lastShown(view).getCustomParam("ruleId"));
        Host.click(view, "relation_data_tracking");
        assertEquals("{\"boxId\":3000000032,\"canvasId\":3000000031}", lastShown(view).getCustomParam("AnalysisContext"));
        assertTrue(String.valueOf(lastShown(view).getCustomParam("reportShowBizRuleBo")).startsWith("{\"id\":61,"));
        Host.click(view, "btn_closeruleshow");
        assertTrue(view.isClosed());
    }
}
