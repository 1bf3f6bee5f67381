/*
 * Callback contract for Lock.doLock: a subclass supplies the lock type, main key, sub-keys and
 * timestamp, plus beforeLock and lockDo. tryLock calls doLock only after setNeedLock(true).
 */
package kd.epm.eb.common.utils.lock;

import java.util.List;
import java.util.Set;

import kd.bos.dlock.DLock;
import kd.epm.eb.common.utils.LogStats;

public abstract class LockHandler {
	
	private List<DLock> locks=null;
	
	private boolean isNeedLock=false;

	public void setNeedLock(boolean isNeedLock) {
		this.isNeedLock = isNeedLock;
	}

	public abstract String getLockType();
	
	public abstract Long getLockMainKey();
	/**
	 * 获取锁的key
	 * @return
	 */
	public abstract Set<Long> getLockKeys();
	
	public abstract long getLockTimestamp();
	
	/**
	 * 锁
	 */
	public void tryLock() {
		if(isNeedLock) {
			locks=Lock.doLock(this);
		}
	}
	
	/**
	 * 释放锁
	 */
	public void unLock() {
		if(locks!=null) {
			for(DLock lock:locks) {
				lock.unlock();
			}
			locks=null;
		}
	}
	
	/**
	 * 日志统计对象
	 * @return
	 */
	public LogStats getStats() {
		// Defaults to null, and Lock checks for null before each statistics call.
		return null;
	}
	
	public abstract void handler();
	
	public abstract Object beforeLock();
	
	public abstract void lockDo(Object beforeLockResult);
   
}
