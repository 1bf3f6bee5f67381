/*
 * A ThreadPoolExecutor that only forwards its constructors, plus a static executeOnce that runs a
 * task on a new named thread and tracks the names of running tasks in a shared concurrent set.
 */
package kd.epm.eb.common.utils.threadpool;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EBThreadPoolExecutor extends ThreadPoolExecutor {

    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();

    public EBThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    public EBThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
    }

    /**
     * 后台执行一次：同名任务仍在执行时不再提交
     */
    public static void executeOnce(Runnable task, String name) {
        // add returns false when the name is already present, so a second call with that name is
        // dropped while the first is still running.
        if (!RUNNING.add(name)) {
            return;
        }
        new Thread(() -> {
            try {
                task.run();
            } finally {
                // Removing the name in finally lets a later call run even if the task threw.
                RUNNING.remove(name);
            }
        }, name).start();
    }
}
