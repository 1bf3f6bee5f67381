// Stand-in for the host platform's ThreadPools: makes fixed-size pools of named daemon threads and keeps them, so
// the host can wait for the tasks a request started.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private static final List<ThreadPool> POOLS = new CopyOnWriteArrayList<>();

    public static ThreadPool newFixedThreadPool(String name, int size, String appName) {
        AtomicInteger count = new AtomicInteger();
        ThreadPool pool = new ThreadPool(Executors.newFixedThreadPool(size, task -> {
            Thread thread = new Thread(task, appName + "-" + name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }));
        POOLS.add(pool);
        return pool;
    }

    /** Stand-in only: waits until the pools have no task left, those the tasks give included (the launcher uses it). */
    public static void awaitIdle() throws InterruptedException {
        boolean waited;
        do {
            waited = false;
            for (ThreadPool pool : POOLS) {
                waited |= pool.awaitIdle();
            }
        } while (waited);
    }
}
