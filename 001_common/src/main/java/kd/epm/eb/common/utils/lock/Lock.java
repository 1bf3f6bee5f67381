/*
 * Runs a handler's work under distributed locks plus a database row lock. doLock calls beforeLock,
 * then either takes one lock on the whole main key (no sub-keys) or one lock per sub-key. A
 * partial run first clears a gate on the main key and compares its timestamp with the one cached
 * under the main key. It then runs lockDo in a new transaction after dbLock bumps counter rows in
 * t_eb_transaction. The cached timestamp is the state shared between runs: a whole lock removes
 * it, and a partial run writes its own.
 */
package kd.epm.eb.common.utils.lock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class Lock {

	private final static Log log = LogFactory.getLog(Lock.class);

	public static final String LOCK_TYPE_CONTROL = "budget/control";

	public static final String LOCK_TYPE_AUDIT = "audit/control";

	public static final String LOCK_TYPE_ADJUSTEXTERNAL = "AdjustExternalInvokeServiceImpl/control";
	
	public static final long DEFAULT_LOCK_KEY = 0;

	public static final long CONTROL_LOCK_KEY = 9009;

	public static final long AUDIT_DEFAULT_LOCK_KEY = 8888;

	public static final long AUDIT_LOCK_KEY = 9999;

	public static final long MAX_LOCK_TIME =30 * 1000;
	
	public static final long AUDIT_MAX_LOCK_TIME =5 * 1000;
	
	/**
	 * Only LOCK_TYPE_CONTROL maps to CONTROL_LOCK_KEY; every other type, null included, gets
	 * DEFAULT_LOCK_KEY.
	 */
	public static String getLockKey(String lockType) {
		String lockKey = String.valueOf(DEFAULT_LOCK_KEY);
		if (LOCK_TYPE_CONTROL.equals(lockType)) {
			lockKey = String.valueOf(CONTROL_LOCK_KEY);
		}
		return lockKey;
	}

	/**
	 * Picks the error raised for a failed acquisition: the control-specific one for
	 * LOCK_TYPE_CONTROL and the general one otherwise.
	 */
	public static void getLockErrorMessage(String lockType) throws KDBizException {
		if (LOCK_TYPE_CONTROL.equals(lockType)) {
			ControlException.errorControlLock();
		} else {
			ControlException.errorLock();
		}
	}
	
	public static List<DLock> doLock(LockHandler handler){
		
		if (handler == null) {
			throw new KDBizException("error lock parameter. LockHandler is null.");
		}
		
		Object obj = handler.beforeLock();
		
		if(handler.getStats()!=null) {
			handler.getStats().addInfo("begin-try-Dlock.");
		}
		
		String _lockType = handler.getLockType();
		Set<Long> _lockKeys = handler.getLockKeys();
		// Example: type "budget/control" with main key 100 gives "eb/budget/control/100", and
		// sub-key 5 later becomes "eb/budget/control/100/5".
		String _lockMainKey = "eb" + "/" + _lockType + "/"+ handler.getLockMainKey();
		
		if (StringUtils.isEmpty(_lockType)) {
			throw new KDBizException("error lock key.");
		}
				
		//判断封锁的key
		Set<String> lockKeySet=new HashSet<>(10);
		// Whole lock: a cached timestamp means sub-key locks from a partial run may still be live,
		// so they are waited out first. Removing the entry makes the next partial run see a
		// mismatch (null) and wait for sub-locks too.
		if(_lockKeys==null || _lockKeys.isEmpty()) {
			//封锁所有的。
			//是否有存续的
			Long lastTimestamp = CacheServiceHelper.get(_lockMainKey, Long.class);
			if(lastTimestamp!=null) {
				waitAllUnLock(handler,_lockMainKey);
			}
			
			CacheServiceHelper.remove(_lockMainKey);
			
			lockKeySet.add(_lockMainKey);
		}else {
			DLock lock = null;
			// Taking and at once releasing the main key acts as a gate: it blocks for up to two
			// minutes while a whole lock or waitAllUnLock holds that key.
			try {
				lock = DLock.create(_lockMainKey);
				if(!lock.tryLock(2 * 60 * 1000)) {
					getLockErrorMessage(_lockType);
				}
			}finally {
				if(lock !=null) {
					lock.unlock();
					lock.close();
				}
			}
			
			// A matching cached timestamp means this batch already drained the older sub-locks.
			// Any other value, null included, forces a wait for every lock under the main key.
			Long thisTimeStamp = handler.getLockTimestamp();
			Long lastTimestamp = CacheServiceHelper.get(_lockMainKey, Long.class);
			if(!thisTimeStamp.equals(lastTimestamp)) {
				waitAllUnLock(handler,_lockMainKey);
			}
			
			//更新时间进缓存
			CacheServiceHelper.put(_lockMainKey, thisTimeStamp);
			

			//局部！
			for(Long key:_lockKeys) {
				lockKeySet.add(_lockMainKey + "/"+key);
			}
		}
		log.info("budget-control-lock-log : Lock-doLock-lockKeySet="+JSONUtils.toString(lockKeySet));
		List<DLock> dlockList = new ArrayList<>(lockKeySet.size());
		try {
			for(String lockKey:lockKeySet) {
				// Each lock is listed before tryLock so that the outer finally also closes one
				// that failed to acquire.
				DLock lock = DLock.create(lockKey);
				dlockList.add(lock);
				if(!lock.tryLock(MAX_LOCK_TIME)) {
					log.info("lock-tryLock-error:"+lockKey);
					getLockErrorMessage(_lockType);
				}
			}
			log.info("budget-control-lock-log : Lock-doLock-end-tryLock-timestamp="+handler.getLockTimestamp());
			
			if(handler.getStats() !=null) {
				handler.getStats().add("end-try-Dlock.");
			}

			// Try-with-resources closes the transaction before the finally below runs. The
			// distributed locks are therefore released only after commit or rollback.
			try(TXHandle tx = TX.requiresNew(_lockMainKey)){
				try {
					if(handler.getStats() !=null) {
						handler.getStats().addInfo("begin-try-Dblock.");
					}
					
					// Passes the raw sub-key set, so with no sub-keys dbLock falls back to the
					// main key row.
					dbLock(handler.getLockMainKey(),_lockKeys);
					
					if(handler.getStats() !=null) {
						handler.getStats().add("end-try-Dblock.");
					}
					long st=System.currentTimeMillis();
					handler.lockDo(obj);
					log.info("budget-control-lock-log : Lock-lockDo-useTime:"+(System.currentTimeMillis()-st) + ".ms");
				}catch (Throwable e) {
					tx.markRollback();
					throw e;
				}
			}finally {
				//释放进程锁
				for(DLock lock:dlockList) {
					lock.unlock();
				}
			}
			// The returned locks have already been unlocked here, and the outer finally closes
			// them before the caller receives the list.
			return dlockList;
		}finally {
			for(DLock dlock:dlockList) {
				try {
					dlock.close();
				}catch (Throwable e) {
					log.info("lock-close-error:",e);
				}
				
			}
		}
		
	}

	/**
	 * Holds the main key for the whole wait, so partial runs stuck at the gate in doLock cannot
	 * add new sub-locks meanwhile.
	 */
	private static void waitAllUnLock(LockHandler handler,String _lockMainKey) {
		DLock lock=DLock.create(_lockMainKey);
		try {
			if(!lock.tryLock(2 * 60 * 1000)) {
				getLockErrorMessage(handler.getLockType());
			}
			waitAllUnLockInner(handler, _lockMainKey);
		}finally {
			if(lock !=null) {
				lock.unlock();
				lock.close();
			}
		}
	}
	
	/**
	 * Lists every distributed lock and, oldest first, acquires and releases each one under
	 * "<mainKey>/". That blocks until its current holder lets go. If any had waiters, those may
	 * now hold it, so the scan repeats until a pass finds none.
	 */
	private static void waitAllUnLockInner(LockHandler handler,String _lockMainKey) {
		Map<String, DLockInfo> allLocks = DLock.getAllLockInfo();
		if(allLocks!=null && !allLocks.isEmpty()) {
			
			if(handler.getStats() !=null) {
				handler.getStats().add("begin-wait-all-unlock");
			}
			log.info("budget-control-lock-log : begin-wait-all-unlock");
			List<DLockInfo> locklist=new ArrayList<>(allLocks.values());
			locklist.sort((o1, o2)->o1.getCreateTime().compareTo(o2.getCreateTime()));
			
			boolean hasWaiting=false;
			for(DLockInfo lockInfo:locklist) {
				if(!lockInfo.getKey().startsWith(_lockMainKey+"/")) {
					continue;
				}
				if(lockInfo.getWaitingLocks()>0) {
					hasWaiting=true;
				}
				log.info("budget-control-lock-log : wait-unlock="+lockInfo.getKey()+" waiting="+lockInfo.getWaitingLocks());
				try(DLock lock=DLock.create(lockInfo.getKey())){
					if(!lock.tryLock(2 * 60 * 1000)) {
						getLockErrorMessage(handler.getLockType());
					}else {
						lock.unlock();
					}
				}
			}
			
				
			if(handler.getStats() !=null) {
				handler.getStats().add("end-wait-all-unlock");
			}
			log.info("budget-control-lock-log : end-wait-all-unlock");
			if(hasWaiting) {
				waitAllUnLockInner(handler,_lockMainKey);
			}
		}
	}

	/**
	 * Returns true when the lock on "eb/" + lockKey was acquired within outTime and the consumer
	 * ran. A timeout or any error while creating or acquiring the lock gives false. An exception
	 * from the consumer is rethrown after unlocking, not turned into false.
	 */
	public static boolean lock(@NotNull LockConsumer handler, @NotNull String lockKey, long outTime) {
        boolean consumerError = false;
        boolean getLock = true;
        try {
            try (DLock lock = DLock.create("eb/" + lockKey)) {
                if (lock.tryLock(outTime)) {
                	//过程中有异常不算申请锁失败
                	try {
						handler.handler();
					}catch (Throwable e2) {
						consumerError = true;
						throw e2;
					}finally {
						lock.unlock();
					}
                } else {
                    getLock = false;
                }
            }
        } catch (Throwable e) {
        	if(consumerError) {
				throw e;
			}
            getLock = false;
        }
        return getLock;
    }
	
	/**
	 * Uses the sub-keys, or the main key when there are none, as ids of t_eb_transaction rows. It
	 * inserts rows for ids not yet present, then increments fcount on each. Those updates take row
	 * locks held until the transaction opened in doLock ends.
	 */
	public static void dbLock(@NotNull Long lockMainKey,Set<Long> lockKeys) {
		
		Set<Long> keys = new HashSet<>(10);

		if (lockKeys != null && !lockKeys.isEmpty()) {
			keys.addAll(lockKeys);
		}else {
			keys.add(lockMainKey);
		}

		// Copied before existing ids are removed from keys, so the update below covers every id,
		// both the old ones and those just inserted.
		List keyList=new ArrayList<>(keys);
		
		// Existing ids are looked up in batches of up to 1000 bound parameters.
		List<Map<String, Object>> ids = SqlBatchUtils
				.batchQuery("select fid from t_eb_transaction where fid in("+SqlBatchUtils.getBatchParamsSql(1000)+")",
						keyList);

		for (Map<String, Object> map : ids) {
			keys.remove(IDUtils.toLong(map.get("fid")));
		}

		List<Object[]> params = new ArrayList<>(keys.size());
		if (!keys.isEmpty()) {
		
			keys.forEach(f -> {
				params.add(new Object[] { f });
			});
			// The "not in" guard skips an id that already has a row, so a concurrent insert of the
			// same id does not add a duplicate.
			DB.executeBatch(BgBaseConstant.epm,
					"insert into t_eb_transaction (fid, fcount)  select a.fid, a.fcount FROM  (select fid, fcount from t_eb_transaction UNION select ?, count(fid) from t_eb_transaction) as a  where a.fid not in (select fid from t_eb_transaction)",
					params);
		}
	
		params.clear();
		keyList.forEach(f -> {
			params.add(new Object[] { f });
		});
		DB.executeBatch(BgBaseConstant.epm,"update t_eb_transaction set fcount = fcount + 1 where fid = ?",params);
			
	}
	
}
