/*
 * Checks three member-selection helpers against a small account tree and two raw view tables.
 * getMemberRangeFilter builds a QFilter that selects a member's range, using an id-to-row map of
 * parent ids and long numbers. queryViewMemberI returns ids of view members of a model under a
 * parent view. transFilters writes a QFilter into an SqlBuilder whose where clause is already
 * open. Each test starts from empty stores so inserted ids and rows are predictable.
 */
package kd.epm.eb.common.member.f7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.LogStats;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MemberF7UtilsTest {

    private static final String MEMBER = "epm_accountmembertree";

    /**
     * Maps each member id to its row of id, parent.id and longnumber. It is filled after all
     * members are saved and is the only lookup the range filter gets.
     */
    private final Map<Object, DynamicObject> members = new HashMap<>();

    @BeforeEach
    void clear() {
        DataStore.clear();
        // These raw tables are written with DB directly, so DataStore.clear does not empty them.
        DB.execute(null, "delete from t_eb_viewmember");
        DB.execute(null, "delete from t_eb_dimensionview");
    }

    @Test
    void rangeFilterSelectsTheRangeOfMembers() {
        // The tree is A with children A1 and A2, with A11 under A1, plus a separate root AB. AB's
        // long number also starts with "A", and the expected sets never include it, so the range
        // filter must not be a bare prefix match on "A".
        DynamicObject a = member("A", null, "A", false);
        DynamicObject a1 = member("A1", a, "A!A1", false);
        member("A11", a1, "A!A1!A11", true);
        member("A2", a, "A!A2", true);
        member("AB", null, "AB", true);
        // Reads the rows back by query so each map entry carries its parent id and long number as
        // stored.
        for (DynamicObject row : QueryServiceHelper.query(MEMBER, "id,parent.id,longnumber", null)) {
            members.put(row.getLong("id"), row);
        }
        long idA = a.getLong("id");
        long idA1 = a1.getLong("id");

        // Suffix "_EXCLUDE" drops the given member itself. For A1, DIRECTSUB gives A1 with its
        // child A11, and DIRECTSUB_EXCLUDE gives A11 alone.
        assertEquals(Set.of("A1"), select(idA1, RangeEnum.ONLY));
        assertEquals(Set.of("A11"), select(idA1, RangeEnum.DIRECTSUB_EXCLUDE));
        assertEquals(Set.of("A1", "A11"), select(idA1, RangeEnum.DIRECTSUB));
        assertEquals(Set.of("A1", "A11", "A2"), select(idA, RangeEnum.ALL_EXCLUDE));
        assertEquals(Set.of("A", "A1", "A11", "A2"), select(idA, RangeEnum.ALL));
        // Peers of A1 are the children of its parent A: A1 and A2, or only A2 when excluding A1.
        assertEquals(Set.of("A2"), select(idA1, RangeEnum.PEERS_EXCLUDE));
        assertEquals(Set.of("A1", "A2"), select(idA1, RangeEnum.PEERS));
        // For A, ALL_DETAIL keeps only the leaves A11 and A2, and the INCLUDE form adds A itself.
        // ALL_NOTDETAIL keeps the non-leaf A1 below A.
        assertEquals(Set.of("A11", "A2"), select(idA, RangeEnum.ALL_DETAIL));
        assertEquals(Set.of("A", "A11", "A2"), select(idA, RangeEnum.ALL_DETAIL_INCLUDE));
        assertEquals(Set.of("A1"), select(idA, RangeEnum.ALL_NOTDETAIL));

        // an unknown range value means the member only; an unknown member means no filter
        assertEquals(Set.of("A1"), select(idA1, -1));
        // Id -5 is not in the map, so no filter can be built and null is returned.
        assertNull(MemberF7Utils.getMemberRangeFilter(-5L, RangeEnum.ALL.getIndex(), members, new LogStats()));
    }

    @Test
    void filtersBecomeSqlAndViewMembersAreReadByView() {
        // Views 11 and 12 sit under parent 1, and view 13 under parent 2.
        DB.insertRows("t_eb_dimensionview", List.of(view(11L, 1L), view(12L, 1L), view(13L, 2L)));
        DB.insertRows("t_eb_viewmember", List.of(viewMember(101L, 7L, 11L, "1"), viewMember(102L, 7L, 12L, "1"),
                viewMember(103L, 7L, 13L, "1"), viewMember(104L, 7L, 11L, "2"), viewMember(105L, 8L, 11L, "1")));

        // Only 101 and 102 qualify. 103 lies in view 13 of parent 2, 104 differs from 101 only by
        // source "2", and 105 differs only by model 8.
        assertEquals(Set.of(101L, 102L), MemberF7Utils.queryViewMemberI(7L, 1L));
        // With no parent view there is nothing to look up, and null is returned instead of an
        // empty set.
        assertNull(MemberF7Utils.queryViewMemberI(7L, null));

        // Of the source-1 rows, model 7 keeps 101, 102 and 103, and "not in" then removes 102,
        // leaving 101 and 103.
        assertEquals(Set.of(101L, 103L), sqlIds(new QFilter("model", "=", 7L).and("id", "not in", List.of(102L, 104L))));
        // View 13 gives 103 and the id list gives 101 and 105, so the or-ed result is 101, 103 and
        // 105.
        assertEquals(Set.of(101L, 103L, 105L), sqlIds(new QFilter("viewid", "=", 13L).or("id", "in", List.of(101L, 105L))));
        // An empty "in" list must select no rows, not every row and not a broken statement.
        assertEquals(Set.of(), sqlIds(new QFilter("id", "in", Collections.emptyList())));
    }

    private DynamicObject member(String number, DynamicObject parent, String longNumber, boolean leaf) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(MEMBER);
        member.set("number", number);
        member.set("parent", parent);
        member.set("longnumber", longNumber);
        member.set("isleaf", leaf);
        SaveServiceHelper.save(new DynamicObject[]{member});
        return member;
    }

    private Set<String> select(long memberId, RangeEnum range) {
        return select(memberId, range.getIndex());
    }

    private Set<String> select(long memberId, int rangeValue) {
        QFilter filter = MemberF7Utils.getMemberRangeFilter(memberId, rangeValue, members, new LogStats());
        Set<String> numbers = new TreeSet<>();
        for (DynamicObject row : QueryServiceHelper.query(MEMBER, "number", new QFilter[]{filter})) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    private static Set<Long> sqlIds(QFilter filter) {
        // the one view member of another source must never come back: the fragment is and-ed to it
        SqlBuilder sql = new SqlBuilder().append("select fid from t_eb_viewmember where fmembersource = ?", "1");
        // The fragment is appended after the existing where clause with its own bound parameters.
        MemberF7Utils.transFilters(filter, sql);
        Set<Long> ids = new TreeSet<>();
        // The DataSet is closed by try-with-resources once all ids have been read.
        try (DataSet ds = DB.queryDataSet("test", null, sql)) {
            for (Row row : ds) {
                ids.add(row.getLong("fid"));
            }
        }
        return ids;
    }

    private static Map<String, Object> view(long id, long parentId) {
        return Map.of("fid", id, "fparentid", parentId);
    }

    private static Map<String, Object> viewMember(long id, long modelId, long viewId, String source) {
        return Map.of("fid", id, "fmodelid", modelId, "fviewid", viewId, "fmembersource", source);
    }
}
