/*
 * Tests the version-copy data validation page against the f13 example data. Each test gets a
 * freshly loaded store and a newly opened page from the @BeforeEach step, then drives it through
 * Host calls (expand, search, click, item, closed). It then checks the grid rows, the last form
 * shown and the messages the view has recorded. The helpers build picker results and copy records
 * that feed the close callback of the "org" action, which either opens eb_executeversioncopy or
 * answers with a tip or an error.
 */
package kd.epm.eb.formplugin.versioncopy;

import static kd.epm.eb.formplugin.Views.lastShown;
import static kd.epm.eb.formplugin.Views.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.launch.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.epm.eb.common.cache.impl.Member;

/** Version-copy data validation (data: examples/f13.json; model 1, business model 21, scheme VC01, E01 and E02 copied once). */
class VersionDataValidationPluginTest {

    /**
     * The page under test, reopened before each test so no page state carries over.
     */
    private FormView view;

    @BeforeEach
    void open() throws IOException {
        // Clearing the store before loading the data file keeps rows inserted by an earlier test,
        // such as copy records or the extra West2 member, out of this one.
        DataStore.clear();
        Host.data(Path.of("../examples/f13.json"));
        Host.user(7L);
        view = Host.open("eb_versiondatavalidation", new HashMap<>());
    }

    /** Each grid row as "orgnumber times status". */
    private List<String> grid() {
        // Reads the grid's entry rows in display order; an unset status prints as "null" through
        // string concatenation, giving rows such as "Org 0 null".
        return view.getModel().getEntryEntity("treeentryentity").stream()
                .map(r -> r.getString("orgnumber") + " " + r.getInt("times") + " " + r.getString("status")).collect(Collectors.toList());
    }

    /** The rows the member picker returns: East and E01 (under East). */
    private static ListSelectedRowCollection picked(long... ids) {
        // A call with no ids gives an empty collection, which the page refuses with a tip (see the
        // last test).
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long id : ids) {
            ListSelectedRow row = new ListSelectedRow(id);
            // Each picked row carries its id as the row key and also as both "id" and "memberid"
            // in its data map.
            row.setDataMap(new HashMap<>(Map.of("id", id, "memberid", id)));
            rows.add(row);
        }
        return rows;
    }

    /** A running copy, started startedAgo seconds ago, its last heartbeat beatAgo seconds ago. */
    private static void running(long startedAgo, long beatAgo) {
        // Both times are measured back from the same now, so running(60, 600) is a copy started
        // one minute ago whose last heartbeat was ten minutes ago.
        long now = System.currentTimeMillis();
        // The record names model 1, business model 21 and scheme VC01, the same ones the page
        // opened on.
        DataStore.insert("eb_versioncopyrecord", Map.of("model", 1L, "businessmodel", 21L, "schemenum", "VC01", "status", "1",
                "executetime", new Date(now - startedAgo * 1000), "lasttime", new Date(now - beatAgo * 1000)));
    }

    @Test
    void thePageShowsTheOrgTreeWithCopyHistory() {
        // model and business model set by id in afterCreateNewData (no change events there) read back as their rows
        assertEquals(List.of("M1", "BM1"), List.of(view.getModel().getDataEntity().getString("model.number"),
                view.getModel().getDataEntity().getString("bussinessmodel.number")));
        assertNotNull(view.getPageCache().get("scheme"));
        // Before any expand only the root and its children show; orgs with no copy show times 0
        // and status null.
        assertEquals(List.of("Org 0 null", "East 0 null", "West 0 null"), grid());
        // Expanding "1" (East) adds E01 and E02, each copied once with status "2".
        Host.expand(view, "treeentryentity", "1");
        assertEquals(List.of("Org 0 null", "East 0 null", "E01 1 2", "E02 1 2", "West 0 null"), grid());
        // Searching "e0" selects row 2 (E01); orgimagedown then moves to row 3 (E02), and a
        // further click at the last match only shows a tip.
        Host.search(view, "searchap", "e0");
        assertEquals("treeentryentity.selected = [2]", last(view));
        Host.click(view, "orgimagedown");
        assertEquals("treeentryentity.selected = [3]", last(view));
        Host.click(view, "orgimagedown");
        assertEquals("tip: 已经是最后一个。", last(view));
    }

    @Test
    void executePassesThePickedOrgsWithAllTheirChildren() {
        // Execute first opens the multi-member picker for the Entity dimension, with "org" as its
        // close action.
        Host.item(view, "execute");
        assertEquals("eb_dimviewmembermulitf7", lastShown(view).getFormId());
        assertEquals("Entity", lastShown(view).getCustomParam("dimensionNumber"));
        assertEquals("org", lastShown(view).getCloseCallBack().getActionId());

        // Picking East (1002) and E01 (1003) yields East, E01, E02: East's children are added and
        // E01, already among them, appears only once.
        Host.closed(view, "org", picked(1002L, 1003L));
        assertEquals("eb_executeversioncopy", lastShown(view).getFormId());
        // 31 is the scheme's id, the same row the last test deletes to change the scheme.
        assertEquals(31L, lastShown(view).getCustomParam("pkid"));
        assertEquals("1", lastShown(view).getCustomParam("model"));
        Map<String, List<Member>> memberMap = SerializationUtils.deSerializeFromBase64((String) lastShown(view).getCustomParam("memberMap"));
        assertEquals(List.of("East", "E01", "E02"), memberMap.get("Entity").stream().map(Member::getNumber).collect(Collectors.toList()));

        // The close value "executesuccess" gives a success message; any other value is recorded as
        // an error as it stands.
        Host.closed(view, "execute", "executesuccess");
        assertTrue(view.getRecords().contains("success: 数据生效执行成功"));
        Host.closed(view, "execute", "复制失败");
        assertTrue(view.getRecords().contains("error: 复制失败"));
    }

    @Test
    void aSiblingWhoseNumberStartsLikeAPickedOneIsKept() {
        // West2 is added under the root (parent 1001) as a sibling of West whose number starts
        // with "West"; picking both must list each once, in that order.
        DataStore.insert("epm_entitymembertree", Map.of("id", 1006L, "model", 1L, "dimension", 201L, "number", "West2",
                "name", "华西二", "parent", 1001L, "level", 2, "longnumber", "Org!West2", "dseq", 6));
        Host.closed(view, "org", picked(1005L, 1006L));
        Map<String, List<Member>> memberMap = SerializationUtils.deSerializeFromBase64((String) lastShown(view).getCustomParam("memberMap"));
        assertEquals(List.of("West", "West2"), memberMap.get("Entity").stream().map(Member::getNumber).collect(Collectors.toList()));
    }

    @Test
    void executeIsRefusedWithoutPickOrWhileACopyRuns() {
        // An empty pick is refused with a tip.
        Host.closed(view, "org", picked());
        assertEquals("tip: 请先选择需要执行的组织", last(view));
        // A copy started 60 s ago with a 600 s old heartbeat blocks execution for the picked org.
        running(60, 600);
        Host.closed(view, "org", picked(1005L));
        assertEquals("tip: 当前组织存在正在执行的版本复制任务，请稍后重试", last(view));
        // A second record, started now with a 1300 s old heartbeat, is stored beside the first,
        // and with it the pick goes through to the execute form.
        running(0, 1300);
        Host.closed(view, "org", picked(1005L));
        assertEquals("eb_executeversioncopy", lastShown(view).getFormId());

        // the scheme changed since the tree was built
        DataStore.delete("eb_versioncopyscheme", 31L);
        // With scheme row 31 gone, closing the picker records an error, and a later execute finds
        // no scheme and shows a tip instead of opening the picker.
        Host.closed(view, "org", picked(1005L));
        assertTrue(view.getRecords().contains("error: 当前方案已发生变化请检查方案设置"));
        Host.item(view, "execute");
        assertEquals("tip: 无可执行方案", last(view));
    }
}
