// Stand-in for the host platform's DLock: an in-process lock registry. A key is held by one DLock at a time;
// tryLock waits for it for real and gives up after the timeout.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {

    private static final Map<String, DLockInfo> HELD = new HashMap<>();
    private static final Map<String, Integer> WAITING = new HashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (HELD) {
            DLockInfo info;
            while ((info = HELD.get(key)) != null && info.owner != this) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                WAITING.merge(key, 1, Integer::sum);
                try {
                    HELD.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                } finally {
                    WAITING.merge(key, -1, (a, b) -> a + b == 0 ? null : a + b);
                }
            }
            if (info == null) {
                HELD.put(key, new DLockInfo(key, this));
            }
            return true;
        }
    }

    /** Releases the key if this lock holds it; otherwise does nothing. */
    public void unlock() {
        synchronized (HELD) {
            DLockInfo info = HELD.get(key);
            if (info != null && info.owner == this) {
                HELD.remove(key);
                HELD.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }

    /** The locks held now, by key. */
    public static Map<String, DLockInfo> getAllLockInfo() {
        synchronized (HELD) {
            return new HashMap<>(HELD);
        }
    }

    static int waiting(String key) {
        synchronized (HELD) {
            return WAITING.getOrDefault(key, 0);
        }
    }
}
