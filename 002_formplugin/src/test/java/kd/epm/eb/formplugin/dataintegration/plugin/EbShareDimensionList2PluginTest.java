/*
 * Tests the shared-dimension list for user 7. The model filter combo offers only enabled models
 * that the user manages or holds a role on, and that are also granted on the list. The list shows
 * rows of the selected model and remembers the last filtered model in the page cache across
 * openings. With no models at all, the form gives a tip when it opens and refuses "new".
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import static kd.epm.eb.formplugin.Views.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.launch.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

class EbShareDimensionList2PluginTest {

    /**
     * Inserts a model with a fixed report type and status; enable and managers decide whether the
     * filter offers it.
     */
    private static long model(String name, String enable, List<Long> managers) {
        return DataStore.insert("epm_model", Map.of("name", name, "reporttype", "1", "enable", enable, "status", "C",
                "managers", managers)).getLong("id");
    }

    /**
     * Primary keys of the rows the bill list currently shows.
     */
    private static List<Object> rows(FormView view) {
        return ((BillList) view.getControl("billlistap")).getRows().stream().map(DynamicObject::getPkValue).toList();
    }

    @Test
    void listsPermittedModelsAndRemembersTheSearchedOne() {
        DataStore.clear();
        Host.user(7L);
        long managed = model("managed", "1", List.of(7L));
        long byRole = model("by role", "1", List.of());
        // Excluded from the combo because enable is "0", though user 7 manages it and it is
        // granted.
        long disabled = model("disabled", "0", List.of(7L));
        long other = model("other", "1", List.of(8L));
        // byRole has no managers; this role row is what qualifies it.
        DataStore.insert("perm_userrole", Map.of("user", 7L, "entity", "epm_model", "dimobj", byRole));
        // All four models get the list grant, so the combo filter narrows only on management, role
        // and enabled status.
        for (long granted : List.of(managed, byRole, disabled, other)) {
            DataStore.insert("perm_dimobj", Map.of("user", 7L, "app", "eb", "entity", "eb_sharedimension",
                    "permitem", "47150e89000000ac", "dimobj", granted));
        }
        long first = DataStore.insert("eb_sharedimension", Map.of("model", managed)).getLong("id");
        long second = DataStore.insert("eb_sharedimension", Map.of("model", other)).getLong("id");

        FormView view = Host.open("eb_sharedimensionlist", new HashMap<>());
        CommonFilterColumn column = (CommonFilterColumn) ((ListView) view).getCommonFilterColumns().get(0);
        // permitted = (managed or role-granted) and granted on the list, enabled
        assertEquals(List.of(String.valueOf(managed), String.valueOf(byRole)), column.getComboItems().stream().map(c -> c.getValue()).toList());
        // The first offered model becomes the default selection, so only its share-dimension row
        // is listed.
        assertEquals(String.valueOf(managed), view.getPageCache().get("KEY_MODEL_ID"));
        assertEquals(List.of(first), rows(view));

        // Filtering by a model the combo does not offer still narrows the rows to that model.
        Host.filter(view, "model.name", String.valueOf(other));
        assertEquals(List.of(second), rows(view));
        // A fresh open reads back the last filtered model instead of the combo's first item.
        FormView again = Host.open("eb_sharedimensionlist", new HashMap<>());
        assertEquals(String.valueOf(other), again.getPageCache().get("KEY_MODEL_ID"));
    }

    @Test
    void refusesNewWithoutModel() {
        DataStore.clear();
        Host.user(7L);
        // With the store empty there is no model to offer, so opening already raises the tip.
        FormView view = Host.open("eb_sharedimensionlist", new HashMap<>());
        assertTrue(view.getRecords().contains("tip: 不存在任何体系，请先新增体系。"));
        Host.op(view, "new");
        assertEquals("error: 请先选择体系", last(view));
    }
}
