/*
 * Checks the model list's clear-data and upgrade buttons. Each button acts only on models whose
 * managers include the current user, and clear-data needs exactly one selected row. The upgrade
 * flow opens the confirm, check or progress form according to the upgrade records in the store.
 */
package kd.epm.eb.formplugin.model;

import static kd.epm.eb.formplugin.Views.last;
import static kd.epm.eb.formplugin.Views.lastShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ShowType;
import kd.bos.launch.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

class EbModelListTest {

    /**
     * Inserts a model whose manager list holds only the given user and returns its id.
     */
    private static long model(String name, long manager) {
        return DataStore.insert("epm_model", Map.of("name", name, "reporttype", "1", "managers", List.of(manager)))
                .getLong("id");
    }

    private static void record(String status) {
        // Each call adds a row, and earlier rows stay in the store.
        DataStore.insert("eb_upgraderecord", Map.of("status", status));
    }

    @Test
    void clearDataOpensTheQueryForOneManagedModel() {
        DataStore.clear();
        Host.user(7L);
        long mine = model("mine", 7L);
        long others = model("others", 8L);
        FormView view = Host.open("eb_modellist", new HashMap<>());

        // No selection and two selected rows both draw the same one-row tip.
        Host.item(view, "btn_cleardata");
        assertEquals("tip: 请选择一条数据", last(view));
        Host.select(view, "billlistap", List.of(mine, others));
        Host.item(view, "btn_cleardata");
        assertEquals("tip: 请选择一条数据", last(view));
        Host.select(view, "billlistap", List.of(others));
        // Model others is managed by user 8, so user 7 is refused, and the model's name appears in
        // the tip.
        Host.item(view, "btn_cleardata");
        assertEquals("tip: 当前用户不是体系“others”的管理员，不能进行数据查询。", last(view));

        Host.select(view, "billlistap", List.of(mine));
        Host.item(view, "btn_cleardata");
        assertEquals("epm_olapdataclear", lastShown(view).getFormId());
        assertEquals(mine, lastShown(view).getCustomParam("model"));
        // The clear form receives the model id and opens in a new main tab.
        assertEquals(ShowType.MainNewTabPage, lastShown(view).getOpenStyle().getShowType());
    }

    @Test
    void upgradeFollowsTheUpgradeRecord() {
        DataStore.clear();
        Host.user(7L);
        long mine = model("mine", 7L);
        long others = model("others", 8L);
        FormView view = Host.open("eb_modellist", new HashMap<>());
        // Including a model the user does not manage refuses the whole upgrade.
        Host.select(view, "billlistap", List.of(mine, others));
        Host.item(view, "upgrade");
        assertEquals("tip: 当前用户非所有待升级体系的管理员,不可执行升级", last(view));

        Host.select(view, "billlistap", List.of(mine));
        Host.item(view, "upgrade");
        assertEquals("eb_upgradeconfirm", lastShown(view).getFormId());
        // The selected ids travel to the confirm form as a Base64-serialized list; passing them
        // back through the upgradeConfirm close callback opens the check form, and a success
        // result from that form refreshes the list.
        String modelIds = (String) lastShown(view).getCustomParam("modelIds");
        assertEquals(List.of(mine), SerializationUtils.deSerializeFromBase64(modelIds));
        Host.closed(view, "upgradeConfirm", modelIds);
        assertEquals("eb_upgradecheck", lastShown(view).getFormId());
        Host.closed(view, "showUpgradeCheck", "success");
        assertTrue(view.getRecords().contains("op refresh"));

        Host.select(view, "billlistap", List.of(mine));
        // From here the outcome follows the status of the record just added: ROLLFAILED reopens
        // confirm, UPGRADING opens progress, and SUCCESS refuses.
        record("ROLLFAILED");
        Host.item(view, "upgrade");
        assertEquals("eb_upgradeconfirm", lastShown(view).getFormId());
        record("UPGRADING");
        Host.item(view, "upgrade");
        assertEquals("eb_upgradeprogress", lastShown(view).getFormId());
        record("SUCCESS");
        Host.item(view, "upgrade");
        assertEquals("tip: 当前数据中心费用预算体系已升级", last(view));

        // The first rollback succeeds, and a second one finds no data to roll back.
        Host.item(view, "testrollback");
        assertEquals("success: 回滚成功", last(view));
        Host.item(view, "testrollback");
        assertEquals("tip: 无可回滚数据", last(view));
    }
}
