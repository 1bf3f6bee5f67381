/*
 * Checks that BgmdShrekDao writes, reads, calculates and deletes cells in an OLAP cube set up by
 * OlapTestData, and that it lists a cell's write history. In the first test, A is made a dynamic
 * parent equal to A1 minus A2. Cells are written through writers from save and saveIncr, with a
 * lock callback that refuses writes to entity E9. The test then checks the read variants, a
 * calculation rule and a delete. In the second test, each save runs under its own trace id.
 * queryCommandInfo then returns each write of the cell with its value, members, storage type and
 * command text.
 */
package kd.epm.eb.common.olapdao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggOperators;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.orm.DataStore;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.StorageTypeEnum;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BgmdShrekDaoTest {

    private static final List<String> DIMS = List.of("Account", "Entity");

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @Test
    void readsWritesDeletesAndCalculates() throws Exception {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(OlapTestData.model("M2", "1", "18102"));
        Model model = cache.getModelobj();
        OlapConnection conn = ConnectionManager.getInstance().getConnection("M2", null);
        OlapTestData.cube(conn, "M2", "Account", "Entity", "Version");
        // A = A1 - A2, computed when read
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setMetadataType(MetadataTypes.Member);
        meta.setAction(CommandTypes.alter);
        meta.setOwnerUniqueName("M2.Account");
        MemberMetadataItem parent = new MemberMetadataItem("A");
        parent.setStorageType(MemberStorageTypes.DynamicCalc);
        parent.setFactors(List.of(new AggFactorMetadataItem("A1", AggOperators.PLUS), new AggFactorMetadataItem("A2", AggOperators.SUBTRACT)));
        meta.getItems().add(parent);
        // The alter command makes A a dynamic-calc member whose value is A1 plus A2's negation,
        // computed at read time rather than stored.
        new OlapCommand(conn, meta).executeNonQuery();
        // The test closes its own connection once the cube and A are defined; the dao calls below
        // receive only the cache and model name.
        conn.Close();

        BgmdShrekDao dao = BgmdShrekDao.getInstance();
        List<FixMember> v1 = List.of(new FixMember("Version", "V1"));
        // The lock callback returns true for cells of entity E9 only. Writes to those cells throw.
        IBgmdDataLockCache lock = (helper, cell) -> "E9".equals(cell.get("Entity"));
        // The written values are read back only after the writer blocks close.
        try (BgmdOlapWriter writer = dao.save(cache, "M2", DIMS, lock, v1)) {
            writer.write(new String[]{"A1", "E1"}, 10);
            writer.write(new String[]{"A2", "E1"}, 20);
            // A text value is stored in a cell next to the numbers, which is what the readNoStr
            // check relies on.
            writer.write(new String[]{"A1", "E2"}, "note");
        }
        // saveIncr adds to what is stored: A1/E1 goes from 10 to 15.
        try (BgmdOlapWriter writer = dao.saveIncr(cache, "M2", DIMS, lock, true, v1)) {
            writer.write(new String[]{"A1", "E1"}, 5);
            assertThrows(KDBizException.class, () -> writer.write(new String[]{"A1", "E9"}, 1));
        }
        Map<String, Set<String>> range = new LinkedHashMap<>();
        range.put("Account", Set.of("A", "A1", "A2"));
        range.put("Entity", Set.of("E1", "E2"));
        range.put("Version", Set.of("V1"));
        // A/E1 is 15 minus 20, giving -5. E2 has only the text in A1, so no A/E2 row appears.
        assertEquals("{A/E1=-5, A1/E1=15, A1/E2=note, A2/E1=20}", rows(dao.read(model, "M2", range, DIMS), DIMS));
        // readNoStr drops the text cell, and readLeaf drops the calculated parent A. readDistinct
        // lists each Entity member once with a null value.
        assertEquals("{A/E1=-5, A1/E1=15, A2/E1=20}", rows(dao.readNoStr(model, "M2", range, DIMS), DIMS));
        assertEquals("{A1/E1=15, A1/E2=note, A2/E1=20}", rows(dao.readLeaf(model, "M2", range, DIMS), DIMS));
        List<String> entity = List.of("Entity");
        assertEquals("{E1=null, E2=null}", rows(dao.readDistinct(model, "M2", range, entity), entity));

        Map<String, Set<String>> e1 = new LinkedHashMap<>(range);
        e1.put("Entity", Set.of("E1"));
        // The rule runs on E1 only: A3 is 15 plus 20 times 2 minus 1, which is 54.
        dao.calcRule(model, "M2", "Account", e1, List.of(new Pair<>("Account@A3", "Account@A1 + Account@A2 * 2 - 1")), true);
        assertEquals("{A3/E1=54}", rows(dao.read(model, "M2", Map.of("Account", Set.of("A3"), "Entity", Set.of("E1"), "Version", Set.of("V1")), DIMS), DIMS));
        e1.put("Account", Set.of("A1", "A2", "A3"));
        // Deleting A1, A2 and A3 on E1 leaves only the E2 text cell.
        dao.delete(model, "M2", e1);
        assertEquals("{A1/E2=note}", rows(dao.read(model, "M2", Map.of("Account", Set.of("A1", "A2", "A3"), "Entity", Set.of("E1", "E2")), DIMS), DIMS));
    }

    @Test
    void showsCellHistoryNewestFirst() throws Exception {
        long modelId = OlapTestData.model("M3", "1", "18103");
        long account = OlapTestData.dimension(modelId, "Account", 1);
        long root = OlapTestData.member(modelId, account, "Account", "Account", 0L, "+", 0L);
        OlapTestData.member(modelId, account, "Account", "A1", root, "+", 0L);
        OlapTestData.member(modelId, account, "Account", "A2", root, "+", 0L);
        long entity = OlapTestData.dimension(modelId, "Entity", 2);
        OlapTestData.member(modelId, entity, "Entity", "E1", 0L, "+", 0L);
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        OlapConnection conn = ConnectionManager.getInstance().getConnection("M3", null);
        OlapTestData.cube(conn, "M3", "Account", "Entity");
        conn.Close();
        BgmdShrekDao dao = BgmdShrekDao.getInstance();
        // Each write session runs under its own trace id, which the history records as its trace
        // string.
        RequestContext.get().setTraceId("1a");
        try (BgmdOlapWriter writer = dao.save(cache, "M3", DIMS, null, null)) {
            writer.write(new String[]{"A1", "E1"}, 10);
        }
        RequestContext.get().setTraceId("2b");
        try (BgmdOlapWriter writer = dao.saveIncr(cache, "M3", DIMS, null, false, null)) {
            writer.write(new String[]{"A1", "E1"}, 5);
            writer.write(new String[]{"A2", "E1"}, 7);
        }
        RequestContext.get().setTraceId("0");

        // the parent "Account" is left out; Entity, not given, takes all its leaves
        Map<String, Set<String>> cell = Map.of("Account", Set.of("A1", "Account"));
        // Newest first: the saveIncr write of 5 is listed with the resulting value 15, then the
        // first save with 10. A2 is outside the given cell, so its write of 7 is not listed.
        List<BgmdShrekDao.TransactionTraceInfo> history = BgmdShrekDao.ShrekDB.queryCommandInfo(modelId, null, cell, new Date(), 0L, 10, null);
        assertEquals(List.of("15", "10"), history.stream().map(t -> String.valueOf(t.value)).toList());
        assertEquals(List.of("2b", "1a"), history.stream().map(t -> t.traceStr).toList());
        BgmdShrekDao.TransactionTraceInfo last = history.get(0);
        assertEquals(List.of("A1", "E1"), List.of(last.members));
        assertEquals(StorageTypeEnum.STORAGE, last.storage);
        // The command text names the incremental save, the stored measure and the dimension order.
        assertTrue(last.command.startsWith("save increment [FMONEY] by [Account, Entity]"), last.command);
        assertTrue(history.get(1).command.contains("auditModel=M3"), history.get(1).command);
        // only the given trace
        assertEquals(List.of("10"), BgmdShrekDao.ShrekDB.queryCommandInfo(modelId, null, cell, null, 0x1aL, 10, cache)
                .stream().map(t -> String.valueOf(t.value)).toList());
        // With no cell members given, the query returns null instead of an empty list.
        assertNull(BgmdShrekDao.ShrekDB.queryCommandInfo(modelId, null, Map.of(), null, 0L, 10, cache));
    }

    /**
     * A TreeMap sorts keys like "A/E1", so the string matches the expected text regardless of read
     * order.
     */
    private static String rows(BgmdOlapReader reader, List<String> dims) {
        Map<String, Object> rows = new TreeMap<>();
        // try-with-resources on the reader closes it even when an assertion or read fails.
        try (reader) {
            while (reader.next()) {
                rows.put(String.join("/", dims.stream().map(reader::getMember).toList()), reader.getValue());
            }
        }
        return rows.toString();
    }
}
