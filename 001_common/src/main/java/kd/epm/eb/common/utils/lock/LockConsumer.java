package kd.epm.eb.common.utils.lock;

/**
 * Work run by Lock.lock while the named lock is held.
 */
@FunctionalInterface
public interface LockConsumer {

    /**
     * Takes and returns nothing, so any result must go through captured state.
     */
    void handler();
}
