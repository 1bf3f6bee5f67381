// Stand-in for the host platform's ThreadPool: runs tasks on a real executor of daemon threads.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ThreadPool {

    private final ExecutorService executor;
    private final List<Future<?>> pending = new ArrayList<>();

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        synchronized (pending) {
            pending.add(executor.submit(task));
        }
    }

    /** Stand-in only: waits until every task given so far has ended (tests and the launcher use it); false when there was none. */
    public boolean awaitIdle() throws InterruptedException {
        List<Future<?>> tasks;
        synchronized (pending) {
            tasks = new ArrayList<>(pending);
            pending.clear();
        }
        for (Future<?> task : tasks) {
            try {
                task.get();
            } catch (ExecutionException e) {
                // the task's own failure is not the waiter's
            }
        }
        return !tasks.isEmpty();
    }
}
