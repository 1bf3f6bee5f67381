/*
 * Drives the dimension manager's cut and add-child actions against an in-memory DataStore and
 * checks what each action refuses, caches and logs. data() rebuilds the store and returns member
 * ids keyed by number, and it must run first in every test because it also sets the model field
 * that member(), act() and open() read. Refusals are read back from the view's records, and
 * successful cuts from the page cache and the operation logs.
 */
package kd.epm.eb.formplugin.dimension.action;

import static kd.epm.eb.formplugin.Views.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.launch.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

class ActionFactoryTest {

    /**
     * Id of the model inserted by data(); it stays zero until data() runs.
     */
    private long model;

    /** Entity: Entity(preset) > E01, E02, EntityNone; Product: P01, P02. */
    private Map<String, Long> data() {
        // Clearing first keeps rows from earlier tests out, since each test rebuilds the whole
        // fixture.
        DataStore.clear();
        DataStore.insert("bos_devportal_bizapp", Map.of("number", "eb"));
        model = DataStore.insert("epm_model", Map.of("number", "M1", "name", "M1", "reporttype", ApplicationTypeEnum.BG.getIndex())).getLong("id");
        Map<String, Long> ids = new HashMap<>();
        ids.put("dimEntity", DataStore.insert("epm_dimension", Map.of("model", model, "number", "Entity", "name", "组织", "dseq", 1)).getLong("id"));
        ids.put("dimProduct", DataStore.insert("epm_dimension", Map.of("model", model, "number", "Product", "name", "产品", "dseq", 2)).getLong("id"));
        // Only the Entity root gets membersource "1", and the cut test treats that row as the
        // preset member.
        long root = member("epm_entitymembertree", ids.get("dimEntity"), "Entity", 0L, "1", ids);
        for (String number : new String[]{"E01", "E02", "EntityNone"}) {
            member("epm_entitymembertree", ids.get("dimEntity"), number, root, "2", ids);
        }
        member("epm_userdefinedmembertree", ids.get("dimProduct"), "P01", 0L, "2", ids);
        member("epm_userdefinedmembertree", ids.get("dimProduct"), "P02", 0L, "2", ids);
        // Only state "1" rows mark a member as adjusted: E02 is refused below, while E01, whose
        // row has state "0", can still be cut.
        DataStore.insert("eb_decomposeadjust", Map.of("model", model, "entity", ids.get("E02"), "state", "1"));
        DataStore.insert("eb_decomposeadjust", Map.of("model", model, "entity", ids.get("E01"), "state", "0"));
        // This row names its member through dimensionjson instead of the entity field, and it is
        // the row that makes P02 refused on the Product page.
        DataStore.insert("eb_decomposeadjust", Map.of("model", model, "state", "1", "dimensionjson", "{\"Product\":\"P02\"}"));
        return ids;
    }

    private long member(String entity, long dim, String number, long parent, String source, Map<String, Long> ids) {
        // dseq is the size of ids at insert time, so members sort in insertion order: with the two
        // dimension ids already present, Entity gets 2, E01 3, E02 4, EntityNone 5, P01 6 and P02
        // 7.
        long id = DataStore.insert(entity, Map.of("model", model, "dimension", dim, "number", number, "name", number + "名",
                "parent", parent, "membersource", source, "dseq", ids.size())).getLong("id");
        // Ids are keyed by number, so a repeated number would overwrite the earlier id.
        ids.put(number, id);
        return id;
    }

    private IAction act(FormView view, DimMembActionEnum key, long dim, long member) {
        DimManagerInfo info = ActionFactory.buildDim(model, dim, member);
        IAction action = ActionFactory.getAction(key, view, new AbstractFormPlugin(), view.getModel(), view.getPageCache(), info);
        // The pre-check runs here so callers can read isBeforeAction() directly; a refusal also
        // writes its tip to the view.
        action.beforeAction();
        return action;
    }

    /** The dimension manager page of the dimension, its member rows in the dimension's order. */
    private FormView open(long dim) {
        return Host.open("epm_dimensionmanager", new HashMap<>(Map.of("model", model, "dimension", dim)));
    }

    private static void cut(FormView view, int row) {
        // Exactly one row is selected before the toolbar item is clicked, because the cut action
        // works on the selected row.
        Host.select(view, "treeentryentity", List.of(row));
        Host.item(view, "cut");
    }

    @Test
    void cutRefusesUnselectedPresetAndAdjustedMembersElseCachesTheMember() throws InterruptedException {
        Map<String, Long> ids = data();
        // rows: Entity (preset), E01, E02 (adjusted), EntityNone; P01, P02 (adjusted)
        FormView view = open(ids.get("dimEntity"));
        FormView products = open(ids.get("dimProduct"));

        // No row is selected yet, so this first cut only produces the select-a-row refusal.
        Host.item(view, "cut");
        cut(view, 0);
        cut(view, 2);
        // None of the three refusals may write the cache key, and the regex requires their three
        // messages in this order.
        assertNull(view.getPageCache().get("cutMemberIds"));
        assertTrue(String.join("\n", view.getRecords()).matches("(?s).*请先选择成员行.*不可剪切预置成员.*已发生审批调整.*"));
        // Row 1 of the Product page is P02, which is refused because of the dimensionjson
        // adjustment row.
        cut(products, 1);
        assertTrue(last(products).contains("已发生审批调整"));

        cut(view, 1);
        // The cache holds the cut member's DimManagerInfo, serialized to Base64.
        DimManagerInfo cached = SerializationUtils.deSerializeFromBase64(view.getPageCache().get("cutMemberIds"));
        assertEquals("E01", cached.getMember().getNumber());
        assertTrue(LogServiceHelper.getLogs().stream().anyMatch(l -> "维度成员剪切".equals(l.getOpName())
                && "epm_dimensionmanager".equals(l.getBizObjID()) && l.getOpDescription().equals("维度-组织，剪切维度成员及子成员-(E01名-E01)")));
        cut(products, 0);
        assertNotNull(products.getPageCache().get("cutMemberIds"));
        // Waiting lets queued work on the common pool finish before the log table is counted; the
        // two rows match the two successful cuts, E01 and P01.
        EpmThreadPools.CommPools.awaitIdle();
        assertEquals(2, DataStore.rows("epm_operationlog").size());
    }

    @Test
    void addChildRefusesTheNoneMemberAMemberWithoutWritePermission() {
        Map<String, Long> ids = data();
        long entity = ids.get("dimEntity");
        FormView view = open(entity);
        // User 7 has no member permission rows yet, and E01 still passes the check.
        Host.user(7L);
        assertTrue(act(view, DimMembActionEnum.ADDCHILD, entity, ids.get("E01")).isBeforeAction());
        assertFalse(act(view, DimMembActionEnum.ADDCHILD, entity, ids.get("EntityNone")).isBeforeAction());
        assertTrue(last(view).contains("空成员下不能新增下级成员"));

        // Once rows exist, permtype "2" keeps E01 allowed, while permtype "1" on E02 draws the
        // write-permission refusal.
        DataStore.insert("eb_dimmembperm", Map.of("user", 7L, "model", model, "dimension", entity, "bizmodel", 0L,
                "member", ids.get("E01"), "permtype", "2"));
        DataStore.insert("eb_dimmembperm", Map.of("user", 7L, "model", model, "dimension", entity, "bizmodel", 0L,
                "member", ids.get("E02"), "permtype", "1"));
        assertTrue(act(view, DimMembActionEnum.ADDCHILD, entity, ids.get("E01")).isBeforeAction());
        assertFalse(act(view, DimMembActionEnum.ADDCHILD, entity, ids.get("E02")).isBeforeAction());
        assertTrue(last(view).contains("没有该成员的写权限"));
    }
}
