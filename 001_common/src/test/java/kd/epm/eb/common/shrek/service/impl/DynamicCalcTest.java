/*
 * Builds a small model whose Account tree mixes the signs "+", "-" and "~" and spreads members
 * over datasets 1 and 2. It creates cube DS1 with its measure and dimensions on the M4 connection
 * and loads the members. After DynamicCalc.syncDynamicCalc runs over the Account members, it
 * writes leaf cells only and reads the parent cells back to check how parents roll up. The Entity
 * dimension and the cube are then dropped. DIMENSIONS gives empty bodies to the abstract methods
 * so that the interface's default create, exist and drop methods can be called.
 */
package kd.epm.eb.common.shrek.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.DataStore;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdOlapWriter;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.olapdao.OlapTestData;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.interfaces.IShrekCube;
import kd.epm.eb.common.shrek.service.interfaces.IShrekDimension;
import kd.epm.eb.common.utils.LogStats;

import org.junit.jupiter.api.Test;

class DynamicCalcTest {

    /** Only the default methods are used; the sync methods belong to the cube-sync service, not in this code. */
    private static final IShrekDimension DIMENSIONS = new IShrekDimension() {
        // Left empty; the test never calls it, so member changes are not pushed through this
        // instance.
        public void updateDimension(Model model, OlapConnection conn, String cubeNumber, String dimension, IModelCacheHelper helper,
                                    Map<String, Member> members, Dataset dataset, ShrekConfig config, LogStats logStats, boolean force) {
        }

        public void updateAnalyzeViewDimension(Model model, OlapConnection conn, Dataset dataset, String cubeNumber, String dimension,
                                               Long viewId, IModelCacheHelper helper, ShrekConfig config, LogStats logStats) {
        }

        public void dropAnalyzeDimension(OlapConnection conn, Model model, String cubeNumber, String dimension, Long viewId,
                                         IModelCacheHelper helper, ShrekConfig config) {
        }
    };

    @Test
    void buildsCubeAndAggregatesParentsFromTheirDataset() throws Exception {
        // Empties the shared in-memory store so that rows from other tests cannot reach the model
        // cache built below.
        DataStore.clear();
        // The model number M4 is the name later passed to ConnectionManager for the OLAP
        // connection.
        long modelId = OlapTestData.model("M4", "2", "18104");
        long account = OlapTestData.dimension(modelId, "Account", 1);
        // Parent 0L makes this the top member. The last argument puts a member in a dataset: A3
        // and X use 2, the rest use 1, and the cube below is built for dataset 1.
        long root = OlapTestData.member(modelId, account, "Account", "Account", 0L, "+", 1L);
        long a = OlapTestData.member(modelId, account, "Account", "A", root, "+", 1L);
        OlapTestData.member(modelId, account, "Account", "A1", a, "+", 1L);
        OlapTestData.member(modelId, account, "Account", "A2", a, "-", 1L);
        OlapTestData.member(modelId, account, "Account", "A3", a, "+", 2L);
        OlapTestData.member(modelId, account, "Account", "A4", a, "~", 1L);
        OlapTestData.member(modelId, account, "Account", "X", root, "+", 2L);
        long entity = OlapTestData.dimension(modelId, "Entity", 2);
        OlapTestData.member(modelId, entity, "Entity", "E1", 0L, "+", 1L);
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Model model = cache.getModelobj();
        OlapConnection conn = ConnectionManager.getInstance().getConnection("M4", null);

        IShrekCube cubes = new IShrekCube() { };
        Dataset dataset = new Dataset(1L, "DS1", "Budget");
        // A null connection must raise KDBizException and create nothing.
        assertThrows(KDBizException.class, () -> cubes.createCube(null, model, dataset));
        // The cube is named after the dataset number, so every later call addresses it as DS1.
        assertEquals("DS1", cubes.createCube(conn, model, dataset));
        assertTrue(cubes.existCube(conn, "DS1"));
        assertTrue(cubes.createMeasure(conn, "DS1"));
        List<Dimension> dims = cache.getDimensionList();
        assertTrue(DIMENSIONS.createDimension(conn, "DS1", dims));
        // A second createDimension on dimensions that already exist must still return true.
        assertTrue(DIMENSIONS.createDimension(conn, "DS1", dims));
        assertTrue(DIMENSIONS.existDimension(conn, "DS1", "Entity"));
        // Loads the cube's Account members from the root down to the leaves, and Entity's single
        // member below.
        OlapTestData.members(conn, "DS1", "Account", "Account", "A", "A1", "A2", "A3", "A4", "X");
        OlapTestData.members(conn, "DS1", "Entity", "E1");

        // Runs after the members are loaded and before any cell is written, so that A and Account
        // are evaluated from their children.
        new DynamicCalc().syncDynamicCalc(model, conn, "DS1", "Account", cache.getMembers("Account"));
        BgmdShrekDao dao = BgmdShrekDao.getInstance();
        List<String> cell = List.of("Account", "Entity");
        // Only leaf cells are written, so any value read back for A or Account can only come from
        // aggregation.
        try (BgmdOlapWriter writer = dao.save(cache, "DS1", cell, null, null)) {
            writer.write(new String[]{"A1", "E1"}, 10);
            writer.write(new String[]{"A2", "E1"}, 3);
            writer.write(new String[]{"A3", "E1"}, 100);
            writer.write(new String[]{"A4", "E1"}, 1000);
            writer.write(new String[]{"X", "E1"}, 1);
        }
        // The TreeMap sorts the keys, and "A" sorts before "Account" as its prefix; this fixes the
        // string compared at the end.
        Map<String, Object> values = new TreeMap<>();
        // Reads only the two parent members, at E1.
        try (BgmdOlapReader reader = dao.read(model, "DS1", Map.of("Account", Set.of("Account", "A"), "Entity", Set.of("E1")), cell)) {
            while (reader.next()) {
                values.put(reader.getMember("Account"), reader.getValue());
            }
        }
        // A = A1 - A2 (A3 is another dataset's, A4 is not summed); the root sums every dataset
        assertEquals("{A=7, Account=8}", values.toString());

        assertTrue(DIMENSIONS.dropDimension(conn, "DS1", "Entity", "Nothing"));
        assertFalse(DIMENSIONS.existDimension(conn, "DS1", "Entity"));
        // The name is passed with spaces around it, yet existCube("DS1") is false afterwards, so
        // the name is trimmed before the cube is looked up.
        assertTrue(cubes.dropCube(conn, " DS1 "));
        assertFalse(cubes.existCube(conn, "DS1"));
    }
}
