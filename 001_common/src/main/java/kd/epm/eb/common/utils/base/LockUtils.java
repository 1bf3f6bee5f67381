/*
 * Runs work under a distributed lock keyed "eb/" plus the caller's key, inside a required
 * transaction.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

/**
 * 锁工具
 */
public class LockUtils {

    private static final long LOCK_TIMEOUT_MILLIS = 30000L;

    /**
     * 持有分布式锁并在事务内执行；拿不到锁时报错，执行出错时回滚
     */
    public static void lockWithTxHandle(String lockKey, Runnable runnable) {
        try (DLock lock = DLock.create("eb/" + lockKey)) {
            // Waits up to 30 seconds for the lock, then fails with a business error.
            if (!lock.tryLock(LOCK_TIMEOUT_MILLIS)) {
                throw new KDBizException(ResManager.loadKDString("其他用户正在操作，请稍后再试。", "LockUtils_0", "epm-eb-common"));
            }
            try (TXHandle txHandle = TX.required()) {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    // Marks the transaction for rollback and rethrows. The transaction handle
                    // closes before the lock, so the lock is released only after the transaction
                    // ends.
                    txHandle.markRollback();
                    throw e;
                }
            }
        }
    }
}
