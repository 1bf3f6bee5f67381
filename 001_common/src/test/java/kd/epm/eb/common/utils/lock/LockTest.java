/*
 * Uses an anonymous LockHandler of the control lock type, with main key 4201 and either partial
 * keys (4207, 4208) or none. Its lockDo records whether the expected DLock keys are held and reads
 * the t_eb_transaction counters. The tests check a successful run, refusal while another holder
 * keeps a key, counters restored after lockDo throws, and Lock.lock running its consumer under an
 * "eb/" key.
 */
package kd.epm.eb.common.utils.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.resource.ControlException;

class LockTest {

    /**
     * The DLock key that main key 4201 maps to; partial locks add "/" and the key id.
     */
    private static final String MAIN = "eb/budget/control/4201";

    @Test
    void doLockHoldsLocksCountsRowsAndRefusesWithTheControlLockError() {
        List<List<Object>> seen = new ArrayList<>();
        LockHandler partial = handler(Set.of(4207L, 4208L), seen);
        LockHandler full = handler(Collections.emptySet(), seen);

        partial.tryLock();
        partial.tryLock();
        // The first run held both partial keys while lockDo ran.
        assertEquals(true, seen.get(0).get(0));
        // A second run on the same keys sees each counter one higher than the first run saw.
        assertEquals(List.of(true, (Long) seen.get(0).get(1) + 1, (Long) seen.get(0).get(2) + 1), seen.get(1));
        // After tryLock returns, no lock under the main key remains held.
        assertTrue(DLock.getAllLockInfo().keySet().stream().noneMatch(k -> k.startsWith(MAIN)));

        // held main key: a full lock waiting for the partial batch, a partial lock;
        // held partial key: a full lock draining it
        refused(MAIN, full);
        refused(MAIN, partial);
        refused(MAIN + "/4207", full);
        // Refused attempts never reach lockDo, so only the two successful runs are recorded.
        assertEquals(2, seen.size());

        full.tryLock();
        assertEquals(true, seen.get(2).get(0));
        // The full lock's counter row for 4201 exists while lockDo runs.
        assertNotNull(seen.get(2).get(1));
    }

    @Test
    void aFailedLockDoLeavesTheCountersAsTheyWere() {
        // Null when there is no counter row for 4207 yet.
        Long before = count(4207L);
        // lockDo's record into an immutable list fails after it saw the raised counters
        assertThrows(UnsupportedOperationException.class, handler(Set.of(4207L, 4208L), List.of())::tryLock);
        assertEquals(before, count(4207L));
    }

    @Test
    void lockRunsTheConsumerUnderTheKeyOrRefuses() {
        List<Boolean> ran = new ArrayList<>();
        // The key passed is "export/1"; while the consumer runs, the held key is "eb/export/1".
        assertTrue(Lock.lock(() -> ran.add(DLock.getAllLockInfo().containsKey("eb/export/1")), "export/1", 100));
        DLock other = DLock.create("eb/export/1");
        other.tryLock(0);
        try {
            // The key stays busy through the 50 ms wait, so lock returns false and the consumer
            // never runs.
            assertFalse(Lock.lock(() -> ran.add(false), "export/1", 50));
        } finally {
            other.close();
        }
        assertEquals(List.of(true), ran);
        RuntimeException boom = new RuntimeException("boom");
        // An exception from the consumer reaches the caller as the same instance.
        assertSame(boom, assertThrows(RuntimeException.class, () -> Lock.lock(() -> {
            throw boom;
        }, "export/1", 100)));
    }

    /** lockDo records whether its locks were held and the t_eb_transaction counters it sees. */
    private static LockHandler handler(Set<Long> keys, List<List<Object>> seen) {
        LockHandler handler = new LockHandler() {
            public String getLockType() {
                return Lock.LOCK_TYPE_CONTROL;
            }

            public Long getLockMainKey() {
                return 4201L;
            }

            public Set<Long> getLockKeys() {
                return keys;
            }

            public long getLockTimestamp() {
                return 1L;
            }

            public void handler() {
            }

            public Object beforeLock() {
                return null;
            }

            public void lockDo(Object beforeLockResult) {
                Set<String> held = DLock.getAllLockInfo().keySet();
                // With no partial keys the handler is a full lock, so it records the main key and
                // counter 4201; otherwise it records both partial keys and their counters.
                if (keys.isEmpty()) {
                    seen.add(Arrays.asList(held.contains(MAIN), count(4201L)));
                } else {
                    seen.add(Arrays.asList(held.containsAll(Set.of(MAIN + "/4207", MAIN + "/4208")), count(4207L), count(4208L)));
                }
            }
        };
        handler.setNeedLock(true);
        return handler;
    }

    /** Another holder keeps heldKey; the stand-in DLock stops waiting at once on an interrupted thread. */
    private static void refused(String heldKey, LockHandler handler) {
        DLock other = DLock.create(heldKey);
        // Zero wait: the key must be free, and this holder takes it at once.
        assertTrue(other.tryLock(0));
        Thread.currentThread().interrupt();
        try {
            KDBizException e = assertThrows(KDBizException.class, handler::tryLock);
            // heldKey is the failure message, so a broken case shows which key was held.
            assertEquals(ControlException.ERROR_CONTROL_LOCK, e.getErrorCode().getCode(), heldKey);
            assertEquals("预算控制申请锁失败，请稍后再尝试。", e.getMessage());
        } finally {
            // Clears the interrupt flag so that later waits on this thread are not cut short.
            Thread.interrupted();
            other.close();
        }
    }

    private static Long count(Long fid) {
        try (DataSet ds = DB.queryDataSet("LockTest", BgBaseConstant.epm,
                "select fcount from t_eb_transaction where fid = ?", new Object[]{fid})) {
            // Null when no row has that fid.
            return ds.hasNext() ? ds.next().getLong("fcount") : null;
        }
    }
}
