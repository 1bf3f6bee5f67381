/*
 * Drives the rule batch list page through the test host. A rule batch page opens the list with
 * RuleBatchListUtils.open, and the list shows the model's eb_rulebatch rows. From the list a batch
 * is opened by its number link, added or copied, and unreleased batches are deleted after a
 * confirm dialog. Every page opened from the list carries an OpenRuleBatchPojo JSON under
 * OPEN_KEY, whose typeString tells opening from creating. Each test clears DataStore first, so ids
 * and list order come only from the rows it inserts.
 */
package kd.epm.eb.formplugin.rulebatch;

import static kd.epm.eb.formplugin.Views.last;
import static kd.epm.eb.formplugin.Views.lastShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.launch.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.epm.eb.formplugin.rulebatch.pojo.OpenRuleBatchPojo;
import kd.epm.eb.formplugin.rulebatch.pojo.RuleBatchListPageContextPojo;
import kd.epm.eb.formplugin.rulebatch.utils.RuleBatchListUtils;

class RuleBatchListPluginTest {

    /**
     * Custom parameter key for the OpenRuleBatchPojo JSON, taken from the class's fully qualified
     * name.
     */
    private static final String OPEN_KEY = OpenRuleBatchPojo.class.getName();

    private static long batch(long model, String number, String status) {
        // The number is used as the name too. Status "1" marks a released batch that delete
        // refuses, and "0" one that can be deleted.
        return DataStore.insert("eb_rulebatch", Map.of("model", model, "number", number, "name", number, "status", status)).getLong("id");
    }

    /** Opens the list of the model as RuleBatchListUtils.open shows it. */
    private static FormView openList(long model) {
        // The caller is a rule batch page opened for a new batch of the model, and its page id
        // becomes part of the list's page id.
        FormView caller = Host.open("eb_rulebatch", new HashMap<>(Map.of(OPEN_KEY, "{\"modelIdLong\":" + model + ",\"typeString\":\"NEW\"}")));
        RuleBatchListPageContextPojo context = new RuleBatchListPageContextPojo();
        context.setModelIdLong(model);
        RuleBatchListUtils.open(caller, context, null);
        ListShowParameter shown = (ListShowParameter) lastShown(caller);
        assertEquals("eb_rulebatch", shown.getBillFormId());
        assertEquals("eb_rulebatch" + model + "_" + caller.getPageId(), shown.getPageId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // Opens the list with the custom params of the shown parameter, as a child of the caller,
        // so the list learns the model.
        return Host.open("eb_rulebatchlist", shown.getCustomParams(), caller);
    }

    @Test
    void listShowsTheModelsBatchRulesNewestFirstAndOpensNewCopyOrOne() {
        DataStore.clear();
        long model = DataStore.insert("epm_model", Map.of("number", "M1")).getLong("id");
        long first = batch(model, "RB01", "0");
        long second = batch(model, "RB02", "0");
        batch(DataStore.insert("epm_model", Map.of("number", "M2")).getLong("id"), "RB03", "0");
        FormView list = openList(model);
        // RB03 belongs to another model and is left out.
        assertEquals(List.of(second, first), list.getStates().get("billlistap.rows"));

        // Row 1 of the newest-first list is RB01, and opening it passes its id and no model id.
        Host.link(list, "billlistap", "number", 1);
        assertEquals("{\"ruleBatchIdLong\":" + first + ",\"modelIdLong\":null,\"typeString\":\"OPEN\"}", lastShown(list).getCustomParam(OPEN_KEY));
        assertEquals("eb_rulebatch" + first + "_" + list.getPageId(), lastShown(list).getPageId());
        Host.item(list, "btn_add");
        assertEquals("{\"ruleBatchIdLong\":null,\"modelIdLong\":" + model + ",\"typeString\":\"NEW\"}", lastShown(list).getCustomParam(OPEN_KEY));
        int shown = list.getShownForms().size();
        // Copy needs exactly one selected row: with none and with two it only shows the tip and
        // opens no form, as the unchanged count proves. The record "[1, 0]" lists the selection by
        // list position, with first at 1 and second at 0.
        Host.item(list, "btn_copy");
        Host.select(list, "billlistap", List.of(first, second));
        Host.item(list, "btn_copy");
        assertEquals(List.of("tip: 请选择一条", "billlistap.selected = [1, 0]", "tip: 请选择一条"),
                list.getRecords().subList(list.getRecords().size() - 3, list.getRecords().size()));
        assertEquals(shown, list.getShownForms().size());
        Host.select(list, "billlistap", List.of(first));
        Host.item(list, "btn_copy");

        FormShowParameter copy = lastShown(list);
        assertEquals("eb_rulebatch", copy.getFormId());
        FormView page = Host.open(copy.getFormId(), copy.getCustomParams(), list);
        // The copy opens with no id and no number but keeps RB01 as its name.
        assertTrue(page.getStates().get("rulebatch_customcontrolap.data").toString().startsWith("{\"idLong\":null,\"numberString\":null,\"nameString\":\"RB01\""));
    }

    @Test
    void deleteChecksAsksAndDeletesOnOk() {
        DataStore.clear();
        long model = DataStore.insert("epm_model", Map.of("number", "M1")).getLong("id");
        long first = batch(model, "RB01", "0");
        long released = batch(model, "RB02", "1");
        long third = batch(model, "RB03", "0");
        FormView list = openList(model);

        Host.item(list, "btn_delete");
        assertEquals("tip: 请选择至少一条", last(list));
        Host.select(list, "billlistap", List.of(released, first));
        Host.item(list, "btn_delete");
        // One released batch in the selection refuses the whole delete and names that batch.
        assertEquals("error: 批量取数规则RB02已发布，不能删除。", last(list));

        Host.select(list, "billlistap", List.of(first, third));
        Host.item(list, "btn_delete");
        assertEquals("eb_dynamicalert", lastShown(list).getFormId());
        // Closing the alert with cancel deletes nothing; closing it with ok deletes both selected
        // rows and refreshes the list.
        Host.closed(list, "btn_delete", "{\"typeString\":\"btncancel\"}");
        assertEquals(3, DataStore.rows("eb_rulebatch").size());
        Host.closed(list, "btn_delete", "{\"typeString\":\"btnok\"}");
        assertEquals("success: 删除成功", last(list));
        assertEquals(List.of(released), list.getStates().get("billlistap.rows"));
        assertEquals(List.of(released), DataStore.rows("eb_rulebatch").stream().map(r -> r.getLong("id")).toList());
    }
}
