/*
 * Tests the allot-organization picker form end to end. It seeds an entity member tree and per-user
 * member permissions in the in-memory store, then opens the form for user 7 with E02 preselected.
 * It reads both trees back from their JSON page-cache snapshots and drives buttons and searches
 * through Host. The test checks moving nodes between the trees, search focus, check and expand
 * actions, and the map returned on confirm.
 */
package kd.epm.eb.formplugin.control;

import static kd.epm.eb.formplugin.Views.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.launch.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

class RuleControlAllotOrgPluginTest {

    /**
     * Set at the start of the test; member() reads both, so they must be assigned before any
     * member is inserted.
     */
    private long model;
    private long dim;

    /**
     * Inserts one tree member whose name is the number plus a suffix, and returns its generated id
     * as a string, because tree node ids are compared as strings.
     */
    private String member(String number, long parent, int level, String exchangeRate) {
        return String.valueOf(DataStore.insert("epm_entitymembertree", Map.of("model", model, "dimension", dim, "number", number,
                "name", number + "名", "parent", parent, "level", level, "dseq", 1, "membersource", "2", "isexchangerate", exchangeRate)).getLong("id"));
    }

    /**
     * Rebuilds a tree from the JSON stored under the cache key and flattens it with
     * TreeSearchUtil.getQueue, so assertions compare id order rather than node objects.
     */
    private static List<String> ids(FormView view, String cacheKey) {
        TreeNode root = SerializationUtils.fromJsonString(view.getPageCache().get(cacheKey), TreeNode.class);
        return TreeSearchUtil.getQueue(root).stream().map(TreeNode::getId).toList();
    }

    private static Object focus(FormView view, String tree) {
        return view.getStates().get(tree + ".focus");
    }

    /**
     * A single long scenario: later steps depend on the tree state that earlier clicks leave
     * behind.
     */
    @Test
    void picksPermittedEntityMembersIntoTheRightTreeAndReturnsThem() {
        DataStore.clear();
        model = DataStore.insert("epm_model", Map.of("number", "M1")).getLong("id");
        dim = DataStore.insert("epm_dimension", Map.of("model", model, "number", "Entity")).getLong("id");
        String root = member("Entity", 0L, 1, "0");
        String e01 = member("E01", Long.parseLong(root), 2, "0");
        String e0101 = member("E0101", Long.parseLong(e01), 3, "0");
        String e02 = member("E02", Long.parseLong(root), 2, "0");
        // E03 is granted only to user 8, so it must not appear for user 7.
        String hidden = member("E03", Long.parseLong(root), 2, "0");
        // Its isexchangerate flag is "1" and it has no permission row, so the left tree never
        // lists it.
        member("CNY", Long.parseLong(root), 2, "1");
        for (String permitted : List.of(root, e01, e0101, e02)) {
            DataStore.insert("eb_dimmembperm", Map.of("user", 7L, "model", model, "dimension", dim, "bizmodel", 0L,
                    "member", Long.parseLong(permitted), "permtype", "1"));
        }
        DataStore.insert("eb_dimmembperm", Map.of("user", 8L, "model", model, "dimension", dim, "bizmodel", 0L,
                "member", Long.parseLong(hidden), "permtype", "1"));
        Host.user(7L);
        FormView view = Host.open("eb_rulecontrolallotorg", new HashMap<>(Map.of("modelID", model, "orgIds", List.of(e02))));

        // The expected order is level by level: the root, then E01 and E02, then E0101.
        assertEquals(List.of(root, e01, e02, e0101), ids(view, "lefttree"));
        // The preselected E02 comes with its ancestor root, and on the left it is shown checked,
        // grey and disabled.
        assertEquals(List.of(root, e02), ids(view, "righttree"));
        assertEquals(List.of(e02), view.getStates().get("treeleft.checked"));
        TreeNode allotted = ((TreeView) view.getControl("treeleft")).getNodes().get(0).getTreeNode(e02, 5);
        assertEquals(List.of("grey", true), List.of(allotted.getColor(), allotted.isDisabled()));

        Host.node(view, "treeleft", e0101);
        Host.click(view, "btngo");
        assertEquals(List.of(root, e02, e0101), ids(view, "righttree"));
        // The padded keyword still matches, and the first hit in tree order is E01; next, next,
        // before then walks E01 → E02 → E0101 → E02.
        Host.search(view, "searchapleft", " E0 ");
        assertEquals(e01, focus(view, "treeleft"));
        Host.click(view, "searchnext1");
        Host.click(view, "searchnext1");
        assertEquals(e0101, focus(view, "treeleft"));
        Host.click(view, "searchbefore1");
        assertEquals(e02, focus(view, "treeleft"));
        // The right tree is searched by member name; with only one hit, a further "next" yields a
        // tip instead of moving focus.
        Host.search(view, "searchapright", "E0101名");
        assertEquals(e0101, focus(view, "treeright"));
        Host.click(view, "searchnext");
        assertTrue(last(view).startsWith("tip: "));

        // Moving E0101 back leaves the right tree as it was after opening.
        Host.select(view, "treeright", List.of(e0101));
        Host.click(view, "btnback");
        assertEquals(List.of(root, e02), ids(view, "righttree"));
        // Select-all checks every member in the left tree; clear-all leaves an empty list rather
        // than null.
        Host.click(view, "allchoose");
        assertEquals(Set.of(root, e01, e02, e0101), Set.copyOf((List<?>) view.getStates().get("treeleft.checked")));
        Host.click(view, "allclear");
        assertEquals(List.of(), view.getStates().get("treeleft.checked"));
        Host.click(view, "allexpand");
        TreeNode shown = ((TreeView) view.getControl("treeleft")).getNodes().get(0);
        assertEquals(List.of(true, true), List.of(shown.getIsOpened(), shown.getTreeNode(e01, 5).getIsOpened()));
        Host.click(view, "allshrink");
        assertEquals(false, ((TreeView) view.getControl("treeleft")).getNodes().get(0).getTreeNode(e01, 5).getIsOpened());

        // Move-all followed by back-all leaves only the root on the right.
        Host.click(view, "btnallgo1");
        Host.click(view, "btnallback1");
        assertEquals(List.of(root), ids(view, "righttree"));
        Host.click(view, "btnallgo1");
        Host.click(view, "baritemconfirm");
        // The returned map leaves out the root and maps each other id to its number and name
        // joined by a blank line.
        assertEquals(Map.of(e01, "E01\n\nE01名", e0101, "E0101\n\nE0101名", e02, "E02\n\nE02名"), view.getReturnedData());
        assertTrue(view.isClosed());
    }
}
