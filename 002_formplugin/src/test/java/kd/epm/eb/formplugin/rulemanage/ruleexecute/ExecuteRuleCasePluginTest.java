/*
 * Exercises the execute rule case page. It lists the cases of a business model and shows the
 * selected case's rules in execution order. For the selected rule it shows each dimension's range
 * and member count, with their Cartesian product. Tests cover switching cases and business models,
 * the guard against leaving unsaved changes, and adding, renaming, saving and deleting cases. They
 * also cover editing rule rows and ranges and running a case into the cube. Every test reloads
 * both example files into a cleared DataStore as user 7, so ids such as 61, 62, 64, 71 and 72 come
 * from that data or from rows a test inserts.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import static kd.epm.eb.formplugin.Views.last;
import static kd.epm.eb.formplugin.Views.lastShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.launch.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.threads.ThreadPools;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;

/**
 * Model RM of examples/f6-data.json with examples/f7-data.json: case C01 (71: R02 A1 = A4 / 2, then R01 A3 = A1 + A2 * 2
 * limited to E1), the empty case C02 (72), enabled rule R04, business model BM2 (52), a favourite range E2 (91).
 */
class ExecuteRuleCasePluginTest {

    /**
     * Id of model RM in the example data.
     */
    private static final long MODEL = 3000000001L;

    @BeforeEach
    void load() throws Exception {
        DataStore.clear();
        Host.data(Path.of("../examples/f6-data.json"));
        Host.data(Path.of("../examples/f7-data.json"));
        Host.user(7L);
    }

    private static FormView open() {
        // Opens on case 71 of business model 51.
        return Host.open("eb_executerulecase", Map.of("kd.epm.eb.common.pojo.ExecuteRuleCasePojo",
                "{\"modelIdLong\": 3000000001, \"businessModelIdLong\": 51, \"selectedExecuteRuleCaseIdLong\": 71}"));
    }

    /**
     * Renders the rule rows as seq:number, e.g. "1:R02 2:R01".
     */
    private static String rules(FormView view) {
        return view.getModel().getEntryEntity("bizruleentity").stream()
                .map(r -> r.getInt("executeseq") + ":" + r.getString("bizrulenumber")).collect(Collectors.joining(" "));
    }

    /**
     * Renders each dimension row as its number, its members in brackets when a range is set, and
     * =count. With no range, Entity counts its 2 members.
     */
    private static String dims(FormView view) {
        return view.getModel().getEntryEntity("dimensionentity").stream()
                .map(r -> r.getString("dimnumber") + (r.getString("members") == null || r.getString("members").isEmpty() ? "" : "[" + r.getString("members") + "]")
                        + "=" + r.getInt("membercount")).collect(Collectors.joining(" "));
    }

    @Test
    void browsesCasesOfTheBusinessModel() {
        FormView view = open();
        assertEquals(List.of(71L, 72L), view.getStates().get("billlistap.rows"));
        assertEquals("1:R02 2:R01", rules(view));
        assertEquals("Entity=2 Metric=1 BudgetPeriod=1", dims(view));
        // The product of the member counts is 2 x 1 x 1 = 2.
        assertEquals("笛卡尔积大小： 2", view.getStates().get("descarteslabel.text"));
        Host.select(view, "billlistap", List.of(72L));
        // Case 72 has no rules.
        assertEquals("", rules(view));
        Host.select(view, "billlistap", List.of(71L));
        assertEquals("1:R02 2:R01", rules(view));

        // an unsaved change keeps the case; refreshing (confirmed) drops the change
        Host.set(view, "bizrule", 64L, 0);
        assertEquals("1:R04 2:R01", rules(view));
        // While the page is modified, selecting another case only shows the tip and leaves the
        // grid as it was.
        Host.select(view, "billlistap", List.of(72L));
        assertTrue(view.getRecords().contains("tip: 页面已修改，请保存后再执行操作。"));
        assertEquals("1:R04 2:R01", rules(view));
        Host.item(view, "refresh");
        // Confirming the refresh reloads the saved case and drops the change.
        Host.confirm(view, "refresh", MessageBoxResult.Yes);
        assertEquals("1:R02 2:R01", rules(view));

        Host.click(view, "businessmodelselect");
        assertEquals("eb_businessmodel", ((kd.bos.list.ListShowParameter) lastShown(view)).getBillFormId());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(52L));
        // Picking business model 52 relabels the page, and the case list and the rules come back
        // empty.
        Host.closed(view, "businessmodelselect", picked);
        assertEquals("人力业务模型", view.getStates().get("bizmodellabel.text"));
        assertEquals(List.of(), view.getStates().get("billlistap.rows"));
        assertEquals("", rules(view));
    }

    @Test
    void addsRenamesSavesDeletesAndRefreshesCases() {
        FormView view = open();
        Host.item(view, "addcase");
        assertEquals("eb_bizruledimfilter", lastShown(view).getFormId());
        // The filter page hands back a name and number. A new eb_executecase row is stored, listed
        // first, and shown with no rules.
        Host.closed(view, "addcase", Map.of("name", "新方案", "number", "C03"));
        DynamicObject added = DataStore.rows("eb_executecase").stream().filter(r -> "C03".equals(r.getString("number"))).findFirst().get();
        assertEquals(List.of(added.getPkValue(), 71L, 72L), view.getStates().get("billlistap.rows"));
        assertEquals("", rules(view));

        // The name link on row 0 opens the rename page with the current name, and the new name
        // reaches the stored case with the save below.
        Host.link(view, "billlistap", "name", 0);
        assertEquals("新方案", lastShown(view).getCustomParam("casename"));
        Host.closed(view, "modifycase", Map.of("name", "改名"));
        Host.item(view, "addrow");
        Host.set(view, "bizrule", 62L, 0);
        Host.item(view, "savecase");
        assertTrue(view.getRecords().contains("success: 保存成功。"));
        DynamicObject saved = DataStore.load("eb_executecase", added.getPkValue());
        assertEquals("改名", saved.getString("name"));
        // The saved ruleentry holds rule 62 in its first row.
        assertEquals(62L, saved.getDynamicObjectCollection("ruleentry").get(0).getLong("bizrule.id"));

        // a running case is not deleted, and the refused delete keeps the unsaved change
        DataStore.insert("eb_executecaserecord", Map.of("executecase", added.getPkValue(), "executestatus", "1"));
        Host.item(view, "addrow");
        Host.set(view, "bizrule", 61L, 1);
        // An eb_executecaserecord with status 1 for the case makes the confirmed delete fail with
        // a tip.
        Host.item(view, "deletecase");
        Host.confirm(view, "deletecase", MessageBoxResult.Yes);
        assertEquals("tip: 存在执行中的方案，删除失败。", last(view));
        // Row 0 is the saved R02, and row 1 is the unsaved R01.
        assertEquals("1:R02 2:R01", rules(view));
        // Removing the record lets the same delete go through, and the case leaves both the store
        // and the list.
        DataStore.delete("eb_executecaserecord", DataStore.rows("eb_executecaserecord").get(0).getPkValue());
        Host.item(view, "deletecase");
        Host.confirm(view, "deletecase", MessageBoxResult.Yes);
        assertNull(DataStore.load("eb_executecase", added.getPkValue()));
        assertEquals(List.of(71L, 72L), view.getStates().get("billlistap.rows"));
    }

    @Test
    void keepsEachRulesOwnRangeAfterAnEarlierRuleIsDeleted() {
        // Deleting rule set 62 removes R02 from case 71 before the page opens.
        DataStore.delete("eb_bizruleset", 62L);
        FormView view = open();
        assertEquals("1:R01", rules(view));
        // R01, now first, still shows its own Entity range of E1 with count 1.
        assertEquals("Entity[总部(仅成员本身)]=1 Metric=1 BudgetPeriod=1", dims(view));
    }

    @Test
    void editsTheRulesAndRangesOfACase() {
        FormView view = open();
        Host.item(view, "addrow");
        Host.f7(view, "bizrule");
        // The rule F7 offers only rule 64 here.
        assertEquals(List.of(64L), view.getStates().get("bizrule.f7"));
        // The new row is row 2. Selecting it lets moveup put R04 above R01 and renumber
        // executeseq. The selection follows the moved row, so delrow removes R04.
        Host.set(view, "bizrule", 64L, 2);
        Host.select(view, "bizruleentity", List.of(2));
        assertEquals("1:R02 2:R01 3:R04", rules(view));
        Host.item(view, "moveup");
        assertEquals("1:R02 2:R04 3:R01", rules(view));
        Host.item(view, "delrow");
        assertEquals("1:R02 2:R01", rules(view));

        // R02: Entity limited to E1 through the range picker, cleared back to the whole dimension
        Host.select(view, "bizruleentity", List.of(0));
        Host.select(view, "dimensionentity", List.of(0));
        // Clicking members on the selected Entity row opens the range picker for that dimension.
        Host.click(view, "members");
        assertEquals("eb_multimemberrangef7", lastShown(view).getFormId());
        assertEquals("Entity", lastShown(view).getCustomParam("dimensionNumber"));
        DynamicObjectCollection picked = new DynamicObjectCollection(new DynamicObjectType("range"), null);
        DynamicObject e1 = picked.addNew();
        e1.set("number", "E1");
        e1.set("name", "总部");
        // With scope 10, the grid shows the name followed by that scope's text in parentheses and
        // counts 1 member.
        e1.set("scope", "10");
        e1.set("type", "1");
        Host.closed(view, "members", picked);
        assertEquals("Entity[总部(仅成员本身)]=1 Metric=1 BudgetPeriod=1", dims(view));
        Host.item(view, "collectexecuterange");
        // The collect range page receives the selected rule's ranges as JSON under scope.
        assertEquals("eb_executecaserange", lastShown(view).getFormId());
        assertTrue(String.valueOf(lastShown(view).getCustomParam("scope")).contains("\"number\":\"E1\""));
        // Setting members to an empty string clears the range, so Entity counts its 2 members
        // again.
        Host.set(view, "members", "", 0);
        assertEquals("Entity=2 Metric=1 BudgetPeriod=1", dims(view));

        // favourite range 91 (E2), its id handed back as Integer: imported into R02, then set on every rule
        Host.item(view, "importexecuterange");
        // Range 91 comes back as an Integer and is still found, which gives R02 the E2 range.
        Host.closed(view, "importexecuterange", 91);
        assertEquals("Entity[分部(仅成员本身)]=1 Metric=1 BudgetPeriod=1", dims(view));
        Host.item(view, "bar_setpublicscope");
        // Setting range 91 as the public scope applies it to every rule, and selecting row 1 shows
        // R01.
        Host.closed(view, "bar_setpublicscope", 91);
        Host.select(view, "bizruleentity", List.of(1));
        // R01 computes E1 only
        assertEquals("Entity[分部(仅成员本身)]=0 Metric=1 BudgetPeriod=1", dims(view));
    }

    @Test
    void asksForTheValueOfABudgetPeriodVariableInAnyRule() {
        // R01 (the second rule; R02 has no range) runs for variable CurYear, assigned FY2026 and FY2027
        long variable = DataStore.insert("eb_dimensionvariable", Map.of("number", "CurYear", "dimension", 4L, "model", MODEL)).getLong("id");
        DataStore.insert("eb_rule_varible", Map.of("model", MODEL, "type", "1", "varentry",
                List.of(Map.of("variable", variable, "membnumber", "FY2026"), Map.of("variable", variable, "membnumber", "FY2027"))));
        DynamicObject executeCase = DataStore.load("eb_executecase", 71L);
        // Row 1 of case 71's ruleentry is R01, and its scope limits BudgetPeriod to CurYear.
        executeCase.getDynamicObjectCollection("ruleentry").get(1).set("scope",
                "[{\"dimensionNumber\": \"BudgetPeriod\", \"memberList\": [{\"number\": \"CurYear\", \"range\": \"10\"}]}]");
        DataStore.save(executeCase);
        FormView view = open();
        Host.item(view, "execute");
        // Execute asks for the variable's value on eb_rule_varible instead of opening the execute
        // page.
        assertEquals("eb_rule_varible", lastShown(view).getFormId());
    }

    @Test
    void executesTheCaseIntoTheCube() throws Exception {
        FormView view = open();
        // the execute item that includes disabled rules opens the execute page too
        Host.item(view, "execute_containsdisable");
        assertEquals("eb_showbizrulecase", lastShown(view).getFormId());
        Host.item(view, "execute");
        assertEquals("eb_showbizrulecase", lastShown(view).getFormId());
        // Confirming with ok starts the run and opens the progress page for the new log id.
        Host.closed(view, "execute", "ok");
        assertEquals("eb_executeprogress", lastShown(view).getFormId());
        Object logId = lastShown(view).getCustomParam("executelogid");
        // A second ok while the first run waits only shows the tip.
        Host.closed(view, "execute", "ok");
        assertEquals("tip: 该方案已在后台等待执行", last(view));
        // Running the case writes an operation log entry.
        assertTrue(DataStore.rows("epm_operationlog").stream().anyMatch(r -> "执行规则".equals(r.getString("operation"))));

        // the run started in the background ends, as the launcher lets it before its next step
        ThreadPools.awaitIdle();
        // The record of the finished run holds status 2.
        assertEquals("2", DataStore.load("eb_executecaserecord", logId).getString("executestatus"));
        // A4 = 3000000: A1 = A4 / 2, then A3 = A1 + A2 * 2
        Model model = ModelCacheContext.getOrCreate(MODEL).getModelobj();
        Map<String, Set<String>> cells = Map.of("Account", Set.of("A1", "A3"), "Entity", Set.of("E1"), "Metric", Set.of("Money"),
                "BudgetPeriod", Set.of("FY2026"));
        StringBuilder values = new StringBuilder();
        // Reads the A1 and A3 cells of E1, Money and FY2026 from cube RM, and the try block closes
        // the reader. A1 = 3,000,000 / 2 = 1,500,000, and A3 = 2,100,000, so A2 holds 300,000.
        try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(model, "RM", cells, List.of("Account"))) {
            while (reader.next()) {
                values.append(reader.getMember("Account")).append('=').append(reader.getValue()).append(' ');
            }
        }
        // Either row order is accepted, with or without trailing .0 decimals.
        assertTrue(values.toString().matches("A1=1500000(\\.0+)? A3=2100000(\\.0+)? |A3=2100000(\\.0+)? A1=1500000(\\.0+)? "), values.toString());

        // The record list opens for the model id.
        Host.item(view, "executerecord");
        assertEquals("eb_executecaserecord", ((kd.bos.list.ListShowParameter) lastShown(view)).getBillFormId());
        assertEquals(MODEL, lastShown(view).getCustomParam("MODELID"));
    }
}
