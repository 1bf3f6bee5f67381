// Stand-in for the host platform's DLockInfo: a held lock's key, when it was taken and how many wait for it.
package kd.bos.dlock;

public class DLockInfo {

    private final String key;
    private final Long createTime;
    final DLock owner;

    DLockInfo(String key, DLock owner) {
        this.key = key;
        this.owner = owner;
        this.createTime = System.currentTimeMillis();
    }

    public String getKey() {
        return key;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public int getWaitingLocks() {
        return DLock.waiting(key);
    }
}
