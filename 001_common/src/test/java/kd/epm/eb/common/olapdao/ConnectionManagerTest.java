/*
 * Exercises ConnectionManager against a model whose data source is built by OlapTestData. It
 * covers opening and closing a model connection, an empty connection, connection tests and cube
 * counts with encrypted credentials. It also covers the business exceptions for a missing key
 * setting, an unknown model and a missing data source.
 */
package kd.epm.eb.common.olapdao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.DataStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConnectionManagerTest {

    /**
     * Host and port match the data source that OlapTestData.model creates for port 18101.
     */
    private static final String URL = "http://127.0.0.1:18101/bos-olap-webserver/services/httpolap";

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @Test
    void connectsTestsAndCountsCubes() throws Exception {
        long modelId = OlapTestData.model("CM1", "1", "18101");
        ConnectionManager manager = ConnectionManager.getInstance();

        OlapConnection conn = manager.getConnection("CM1", "CM1");
        conn.Close();
        Model model = ModelCacheContext.getOrCreate(modelId).getModelobj();
        assertEquals("admin", manager.getEmptyConnection(model).getUserName());

        // Credentials go in encrypted with the same key as the data source rows, and
        // getEmptyConnection above shows they decrypt back to admin.
        String user = OlapTestData.encrypt("admin");
        assertTrue(manager.tryOlapConnect(URL, user, OlapTestData.encrypt("secret")));
        assertEquals(1, manager.getOlapConnectCount(URL, user, OlapTestData.encrypt("secret")));
        // no server address, or credentials that do not decrypt: the connection fails
        assertFalse(manager.tryOlapConnect("http://:18101/bos-olap-webserver/services/httpolap", user, user));
        assertFalse(manager.tryOlapConnect(URL, "admin", user));
        // without the key setting nothing decrypts
        String key = System.clearProperty("eb.aes.key");
        try {
            assertThrows(KDBizException.class, () -> manager.getConnection(URL, user, user, null));
        } finally {
            System.setProperty("eb.aes.key", key);
        }
        // an unknown model, or a model whose data source does not exist
        assertThrows(KDBizException.class, () -> manager.getConnection("CM9", "CM9"));
        // A model row that points at data source id 1 and has no other source fields; the test
        // expects resolving its data source to fail.
        long noSource = DataStore.insert("epm_model", Map.of("number", "CM2", "datasource", 1L)).getLong("id");
        assertThrows(KDBizException.class, () -> manager.getEmptyConnection(ModelCacheContext.getOrCreate(noSource).getModelobj()));
    }
}
