/*
 * Opens each member picker as a child of a float-setting form, with parameters in the shapes its
 * callers pass, and drives it through the Host by selecting, expanding, searching, paging and
 * clicking. Pickers read pre-selections from the parent's page cache and write view ids back into
 * it, so parent is shared state that is rebuilt before every test. Results are checked through
 * tree and entry columns, the last tip on the view and the data returned on close.
 */
package kd.epm.eb.formplugin.memberf7;

import static kd.epm.eb.formplugin.Views.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.launch.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.RowColDimMember;

/** The member pickers, opened from a parent form with the params their callers pass (data: examples/f2-data.json). */
class MemberF7Test {

    /**
     * Model id present in the loaded fixture; every picker is opened against it.
     */
    private static final long MODEL = 1000000000001L;

    /**
     * Reopened by load() before each test; pickers read keys such as prod and parentSelectedParam
     * from its page cache and write orgviewId or AccountviewId into it.
     */
    private FormView parent;

    @BeforeEach
    void load() throws IOException {
        // The store is cleared before loading so rows inserted by one test, such as permission
        // rows, do not reach the next.
        DataStore.clear();
        Host.data(Path.of("../examples/f2-data.json"));
        // User 7 is the user that the permission rows inserted by some tests refer to.
        Host.user(7L);
        parent = Host.open("eb_floatsetting", new HashMap<>());
    }

    private FormView open(String formId, Object... params) {
        Map<String, Object> map = new HashMap<>();
        // Arguments are read as key, value pairs; an odd count makes params[i + 1] run past the
        // end, and a non-String key fails the cast.
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        return Host.open(formId, map, parent);
    }

    private static List<String> column(FormView view, String entry, String field) {
        // Reads one field from every row of the entry, in row order, as strings.
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * With isNeedVar set, row 11 sits beside the root 5001, and the expand call adds 8001.
     */
    @Test
    void singlePickFromAViewReturnsTheBaseMember() {
        FormView view = open("eb_dimviewmembersinglef7", "model", MODEL, "dimensionNumber", "Entity", "viewId", "3001",
                "isNeedPermCheck", "1", "isNeedVar", "1", "isOnlyLeaf", "1", "sign", "org");
        assertEquals(List.of("5001", "11"), column(view, "treeentryentity", "id"));
        Host.expand(view, "treeentryentity", "1");
        assertEquals(List.of("5001", "11", "8001"), column(view, "treeentryentity", "id"));

        // The search expands the path to its match, adding 5002 and 5003, and selects row 1;
        // because that is the only match, next reports that it is the last one.
        Host.search(view, "search", "上");
        assertEquals(List.of("5001", "5002", "5003", "11", "8001"), column(view, "treeentryentity", "id"));
        assertEquals("treeentryentity.selected = [1]", last(view));
        Host.click(view, "next");
        assertEquals("tip: 已经是最后一条", last(view));

        // Row 0 is not a leaf, and with isOnlyLeaf set the sure button refuses it.
        Host.select(view, "treeentryentity", List.of(0));
        Host.click(view, "btn_sure");
        assertEquals("tip: 请选择明细成员", last(view));
        Host.select(view, "treeentryentity", List.of(1));
        Host.click(view, "btn_sure");
        // The selected row shows view node 5002, yet the returned primary key is 1003, the base
        // member's id.
        ListSelectedRow row = ((ListSelectedRowCollection) view.getReturnedData()).get(0);
        assertEquals(List.of(1003L, "E01", "上海"), List.of(row.getPrimaryKeyValue(), row.getNumber(), row.getName()));
        // With sign "org", the chosen view id is written to the parent's cache under orgviewId.
        assertEquals("3001", parent.getPageCache().get("orgviewId"));
        assertTrue(view.isClosed());
    }

    @Test
    void accountPickWithPermissionCheckListsThePermittedMembers() {
        // These are permtype "1" rows for user 7 on two accounts; with isNeedPermCheck set, only
        // these two members are listed.
        for (long member : new long[] {4001L, 4002L}) {
            DataStore.insert("eb_dimmembperm", Map.of("user", 7L, "model", MODEL, "dimension", 102L, "bizmodel", 0L, "member", member, "permtype", "1"));
        }
        FormView view = open("eb_dimviewmembersinglef7", "model", MODEL, "dimensionNumber", "Account", "isNeedPermCheck", "1");
        assertEquals(List.of("4001", "4002"), column(view, "treeentryentity", "id"));
    }

    @Test
    void multiPickKeepsTheSelectionAcrossPages() {
        FormView view = open("eb_dimviewmembermulitf7", "model", MODEL, "dimensionNumber", "Product", "viewId", "0", "isOnlyLeaf", "1");
        assertEquals(List.of("P1", "P2", "P21"), column(view, "entryentity", "number"));
        // Two rows per page over three leaves gives two pages, rounding up.
        Host.set(view, "pagerows", 2, 0);
        assertEquals(2, view.getModel().getValue("allpage"));
        Host.select(view, "entryentity", List.of(0, 1));
        Host.click(view, "btn_next");
        assertEquals(List.of("P21"), column(view, "entryentity", "number"));
        Host.select(view, "entryentity", List.of(0));
        // The selection survives paging: P1 and P2 from page one plus P21 from page two are kept
        // as ids in the page cache.
        assertEquals("[\"2002\",\"2003\",\"2004\"]", view.getPageCache().get("selectedMembers"));
        Host.click(view, "btn_previous");
        // Going back re-selects rows 0 and 1 from the cached ids.
        assertEquals("entryentity.selected = [0, 1]", last(view));

        Host.click(view, "btn_sure");
        // P2 is in the selection, so the only-leaf check refuses and names it.
        assertEquals("tip: 所选数据包含非明细成员 (P2) ,请选择明细成员", last(view));
        Host.custom(view, "f7selectedlistap", "remove", "2003");
        assertEquals("[\"2002\",\"2004\"]", view.getPageCache().get("selectedMembers"));
        // Custom events on the selected list remove one id or empty the list, and the cache
        // follows each change.
        Host.custom(view, "f7selectedlistap", "removeall", null);
        assertEquals("[]", view.getPageCache().get("selectedMembers"));
        // After clearing, the view is still on page one, where row 0 is P1.
        Host.select(view, "entryentity", List.of(0));
        Host.click(view, "btn_sure");
        ListSelectedRow row = ((ListSelectedRowCollection) view.getReturnedData()).get(0);
        assertEquals(List.of(2002L, "P1"), List.of(row.getPrimaryKeyValue(), row.getNumber()));
    }

    @Test
    void rangePickerMovesMembersWithTheirRange() {
        // A JSON list under the key prod, which the picker reads because it is opened with sign
        // "prod"; P1 comes in with scope 10.
        parent.getPageCache().put("prod", "[{\"id\": 2002, \"number\": \"P1\", \"name\": \"手机\", \"scope\": 10, \"longnumber\": \"Product!P1\"}]");
        FormView view = open("eb_multimemberf7range", "model", MODEL, "dimensionNumber", "Product", "sign", "prod");
        assertEquals(List.of("P1"), column(view, "entryentity1", "number"));
        Host.node(view, "membertreeap", "2003");
        // The range combo value set before adding becomes the new row's scope.
        Host.set(view, "memrangdecombo", "90", 0);
        Host.click(view, "addoneb");
        // P1 is already in the list, so adding it again still leaves two rows, which the move-up
        // check below relies on.
        Host.node(view, "membertreeap", "2002");
        Host.click(view, "addoneb");
        Host.select(view, "entryentity1", List.of(1));
        Host.click(view, "btnup");
        assertEquals(List.of("P2", "P1"), column(view, "entryentity1", "number"));
        assertEquals(List.of("90", "10"), column(view, "entryentity1", "scope"));
        // Closing returns the list first passed in, P1 alone, not the edits made in the picker.
        Host.click(view, "btnclose");
        assertEquals(List.of("P1"), ((DynamicObjectCollection) view.getReturnedData()).stream().map(r -> r.getString("number")).toList());

        // The pre-selection is a member id and a scope joined by an underscore, read when the sign
        // is rowdim1; P21 comes in with scope 90 and its full long number.
        parent.getPageCache().put("parentSelectedParam", "2004_90");
        view = open("eb_multimemberf7range", "model", MODEL, "dimensionNumber", "Product", "sign", "rowdim1");
        assertEquals(List.of("Product!P2!P21 90"), view.getModel().getEntryEntity("entryentity1").stream()
                .map(r -> r.getString("longnumber") + " " + r.getString("scope")).toList());
        Host.select(view, "entryentity1", List.of(0));
        Host.click(view, "deloneb");
        // Add-all after deleting the only row returns the whole Product tree, including its root.
        Host.click(view, "addallb");
        Host.click(view, "btnok");
        assertEquals(List.of("Product", "P1", "P2", "P21"), ((DynamicObjectCollection) view.getReturnedData()).stream()
                .map(r -> r.getString("number")).toList());
    }

    @Test
    void rangePickerChecksFloatQuickAddAndProperties() {
        RangeF7Param param = new RangeF7Param();
        param.setPattern(F7PatternEnum.FLOAT);
        param.setIsNeedVar("1");
        RowColDimMember info = new RowColDimMember();
        info.setDefaultParent(new DefaultDimMember(2003L, "电脑", "P2", 2));
        DefaultDimMember p21 = new DefaultDimMember(2004L, "笔记本", "P21", 1);
        p21.setScope(10);
        info.getMembers().add(p21);
        // The member info is itself Base64-serialized and then nested inside the serialized
        // parameter.
        param.setMemberInfo(SerializationUtils.serializeToBase64(info));
        FormView view = open("eb_multimemberrangef7", "model", String.valueOf(MODEL), "dimensionNumber", "Product",
                "parameter", SerializationUtils.serializeToBase64(param));
        assertEquals(List.of("P21"), column(view, "entryentity1", "number"));
        assertEquals(true, view.getModel().getValue("check_quickaddnew"));
        // Node 11 is the variable pseudo-node, which the picker refuses to add.
        Host.node(view, "membertreeap", "11");
        Host.click(view, "addoneb");
        assertEquals("tip: 变量伪节点不会加入右侧已选列表", last(view));
        Host.node(view, "membertreeap", "2002");
        Host.click(view, "addoneb");
        // In the floating pattern, P21 together with the fixed member P1 is refused.
        Host.click(view, "btnok");
        assertEquals("tip: 当前分区已设置浮动成员，不可再选择多个固定成员", last(view));
        Host.select(view, "entryentity1", List.of(1));
        Host.click(view, "deloneb");
        // Default parent 2001 lacks write permission for user 7, so OK is refused until the
        // default parent is changed to P2.
        Host.set(view, "defaultparent", 2001L, 0);
        Host.click(view, "btnok");
        assertEquals("tip: 没有该成员的写权限。", last(view));
        Host.set(view, "defaultparent", 2003L, 0);
        Host.click(view, "btnok");
        // The result comes back as a RowColDimMember rather than a row collection; its float flag
        // is false while quick-add is kept.
        RowColDimMember member = (RowColDimMember) view.getReturnedData();
        assertEquals(List.of(false, true, "P2"), List.of(member.isFloat(), member.isQuickAddNew(), member.getDefaultParent().getNumber()));
        assertEquals(List.of("P21 10"), member.getMembers().stream().map(m -> m.getNumber() + " " + m.getScope()).toList());

        param = new RangeF7Param();
        param.setOpenProperty(true);
        param.setSign("rowdim1");
        parent.getPageCache().put("parentSelectedParam", "2004_90");
        view = open("eb_multimemberrangef7", "model", MODEL, "dimensionNumber", "Product", "parameter", SerializationUtils.serializeToBase64(param));
        assertEquals(List.of("Product!P2!P21"), column(view, "entryentity1", "longnumber"));
        Host.select(view, "tabap1", List.of("tabpageap"));
        // On the custom-property tab, 6001 is a property and is refused; 6101 is one of its values
        // and is added as row 1 with type "2".
        Host.node(view, "definetree", "6001");
        Host.click(view, "addoneb");
        assertEquals("tip: 自定义属性不会加入已选列表，只可选择自定义属性值。", last(view));
        Host.node(view, "definetree", "6101");
        Host.click(view, "addoneb");
        DynamicObject red = view.getModel().getEntryRowEntity("entryentity1", 1);
        assertEquals(List.of("2", "10", "Color!Red"), List.of(red.getString("type"), red.getString("scope"), red.getString("longnumber")));
        // Clicking the value's number opens the property-member form, passing the property id and
        // the value number.
        Host.link(view, "entryentity1", "number", 1);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals(List.of("eb_customproperty_member", 6001L, "Red"), List.of(shown.getFormId(),
                shown.getCustomParam("propertyId"), shown.getCustomParam("propertyValueNumber")));
        Host.click(view, "btnclose");
        assertEquals(List.of("P21"), ((DynamicObjectCollection) view.getReturnedData()).stream().map(r -> r.getString("number")).toList());
    }

    @Test
    void rangePickerReopenedOnAFloatingRowKeepsQuickAdd() {
        RangeF7Param param = new RangeF7Param();
        param.setPattern(F7PatternEnum.FLOAT);
        // With checkFloat set and no members, the picker opens with both float and quick-add
        // ticked and P2 as the default parent.
        param.setCheckFloat(true);
        RowColDimMember info = new RowColDimMember();
        info.setDefaultParent(new DefaultDimMember(2003L, "电脑", "P2", 2));
        param.setMemberInfo(SerializationUtils.serializeToBase64(info));
        FormView view = open("eb_multimemberrangef7", "model", String.valueOf(MODEL), "dimensionNumber", "Product",
                "parameter", SerializationUtils.serializeToBase64(param));
        assertEquals(List.of(true, true, "P2"), List.of(view.getModel().getValue("check_isfloat"),
                view.getModel().getValue("check_quickaddnew"), ((DynamicObject) view.getModel().getValue("defaultparent")).getString("number")));
    }

    @Test
    void singleTreePickerAppliesItsRules() {
        SingleTreeF7Parameter param = new SingleTreeF7Parameter();
        param.setOnlyLeaf(true);
        param.setOptionalNumber(List.of("Sales", "Cost"));
        param.setDataSetIds(List.of(7001L, 7002L));
        FormView view = open("eb_membersingletreef7", "model", MODEL, "dimensionNumber", "Account", "bizModel", 9L,
                "isNeedVar", "1", "f7Parameter", SerializationUtils.serializeToBase64(param));
        // With only leaves allowed, only Sales or Cost accepted and a data-set list given,
        // drcrdirect is hidden on open; row 1 is the variable root and row 0 the account root, and
        // each gets its own refusal.
        assertEquals(false, view.getStates().get("drcrdirect.visible"));
        Host.select(view, "treeentryentity", List.of(1));
        Host.click(view, "btnok");
        assertEquals("tip: 不能选择\"变量\"根节点。", last(view));
        Host.select(view, "treeentryentity", List.of(0));
        Host.click(view, "btnok");
        assertEquals("tip: 不能选择根节点。", last(view));
        Host.expand(view, "treeentryentity", "0");
        assertEquals(List.of("Acct", "Cash", "PL", "Variable"), column(view, "treeentryentity", "number"));
        // After expanding, row 1 is Cash, which is outside the optional numbers.
        Host.select(view, "treeentryentity", List.of(1));
        Host.click(view, "btnok");
        assertEquals("tip: 只能选择传入的特定成员", last(view));
        // PL is neither a leaf nor in the optional list, and the leaf message is the one shown.
        Host.select(view, "treeentryentity", List.of(2));
        Host.click(view, "btnok");
        assertEquals("tip: 只能选择明细节点成员", last(view));

        // With data set 7002 chosen, the search for Sales finds nothing, while the search for Cost
        // expands to it and selects it.
        Host.set(view, "dataset", 7002L, 0);
        Host.search(view, "search", "销售");
        assertEquals("tip: 未找到匹配项", last(view));
        Host.search(view, "search", "成");
        assertEquals(List.of("Acct", "Cash", "PL", "Cost", "Variable"), column(view, "treeentryentity", "number"));
        Host.click(view, "btnok");
        ListSelectedRow row = ((ListSelectedRowCollection) view.getReturnedData()).get(0);
        // The returned row carries view id "0", which is also written to the parent under
        // AccountviewId.
        assertEquals(List.of("4004", "Cost", "0"), List.of(row.getPrimaryKeyValue(), row.getNumber(), row.getDataMap().get("viewid")));
        assertEquals("0", parent.getPageCache().get("AccountviewId"));
    }

    /**
     * Double-clicking runs the same checks as the OK button and returns the row's member when they
     * pass.
     */
    @Test
    void doubleClickingARowPicksItsMember() {
        FormView view = open("eb_dimviewmembersinglef7", "model", MODEL, "dimensionNumber", "Entity", "viewId", "3001", "isOnlyLeaf", "1");
        Host.dblclick(view, "treeentryentity", 0);
        assertEquals("tip: 请选择明细成员", last(view));
        Host.search(view, "search", "上");
        Host.dblclick(view, "treeentryentity", 1);
        assertEquals(1003L, ((ListSelectedRowCollection) view.getReturnedData()).get(0).getPrimaryKeyValue());

        SingleTreeF7Parameter param = new SingleTreeF7Parameter();
        param.setOptionalNumber(List.of("Cost"));
        view = open("eb_membersingletreef7", "model", MODEL, "dimensionNumber", "Account", "f7Parameter", SerializationUtils.serializeToBase64(param));
        Host.expand(view, "treeentryentity", "0");
        Host.dblclick(view, "treeentryentity", 1);
        assertEquals("tip: 只能选择传入的特定成员", last(view));
        Host.search(view, "search", "成");
        Host.dblclick(view, "treeentryentity", 4);
        assertEquals("Cost", ((ListSelectedRowCollection) view.getReturnedData()).get(0).getNumber());
    }

    @Test
    void switchingTheViewOrShowTypeRebuildsTheTree() {
        FormView view = open("eb_dimviewmembersinglef7", "model", MODEL, "dimensionNumber", "Entity", "viewId", "3001");
        Host.search(view, "search", "上");
        // Changing the view clears the search focus kept in the cache and rebuilds the tree from
        // the new view's members.
        Host.set(view, "dimview", 3000L, 0);
        assertNull(view.getPageCache().get("currentFocusId"));
        assertEquals(List.of("1001", "1002", "1005"), column(view, "treeentryentity", "id"));
        // A view with no members of its own, so searching it finds nothing and the tree is empty.
        DataStore.insert("eb_dimensionview", Map.of("id", 3002L, "model", MODEL, "dimension", 101L, "number", "Empty",
                "name", "空视图", "source", "2", "usage", "0", "parent", 3000L));
        Host.set(view, "dimview", 3002L, 0);
        Host.search(view, "search", "上");
        assertEquals("tip: 没有搜索到匹配项。", last(view));
        assertEquals(List.of(), column(view, "treeentryentity", "id"));

        view = open("eb_dimviewmembermulitf7", "model", MODEL, "dimensionNumber", "Entity", "viewId", "3001");
        Host.select(view, "entryentity", List.of(1));
        assertEquals("[\"5002\"]", view.getPageCache().get("selectedMembers"));
        // In the multi picker, a view change also empties the cached selection.
        Host.set(view, "dimview", 3000L, 0);
        assertEquals("[]", view.getPageCache().get("selectedMembers"));
        assertEquals(List.of("Org", "East", "E01", "E02", "West"), column(view, "entryentity", "number"));

        view = open("eb_multimemberf7range", "model", MODEL, "dimensionNumber", "Product");
        // Show type "1" rebuilds the tree root kept as JSON in the page cache, which then includes
        // P21.
        Host.set(view, "showtype", "1", 0);
        String root = view.getPageCache().get("treeroot");
        assertTrue(root.contains("\"text\":\"P21\""), root);
    }
}
