package kd.epm.eb.common.thread;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;

/**
 * Shared static executors; each pool is created once when the class loads and lives for the whole
 * process.
 */
public class EpmThreadPools {
	
	public static final ThreadPool CommPools = ThreadPools.newFixedThreadPool(
			"budget-comm", 16, "bgmd");
	public static final ThreadPool RULE_EXECUTION_POOL = ThreadPools.newFixedThreadPool(
			"epm_ruleExecution", 16, "bgmd");

	public static final ThreadPool EVENT_POOL = ThreadPools.newFixedThreadPool(
			"epm_bus_pool", 16, "bgmd");

	/**
	 * One worker plus a one-slot queue: a third task submitted while both are taken goes to the
	 * rejection handler below.
	 */
	public static final EBThreadPoolExecutor exportConsumerThreadPool = new EBThreadPoolExecutor(1, 1, 10, TimeUnit.MINUTES,
			new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.AbortPolicy() {

		// On rejection, run the task in the caller thread only if the pool is idle; otherwise drop it silently.
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {

			if (!e.isShutdown()) {
				int activeCount = e.getActiveCount();
				// Overriding AbortPolicy means no RejectedExecutionException is ever thrown; a
				// busy pool drops the task with no signal.
				if (activeCount == 0) {
					r.run();
				}
			}
		}
	});

	/**
	 * Only the default rejection policy applies here, so a task beyond one running plus sixteen
	 * queued is rejected.
	 */
	public static final EBThreadPoolExecutor importDataThreadPool = new EBThreadPoolExecutor(
			1, 1,
			10, TimeUnit.MINUTES,
			new LinkedBlockingQueue<Runnable>(16)
	);

    public static final EBThreadPoolExecutor exportConsumerExecuteThreadPool = new EBThreadPoolExecutor(1, 1, 10, TimeUnit.MINUTES,
			new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.AbortPolicy() {

		// On rejection, run the task in the caller thread only if the pool is idle; otherwise drop it silently.
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {

			if (!e.isShutdown()) {
				int activeCount = e.getActiveCount();
				if (activeCount == 0) {
					r.run();
				}
			}
		}
	});
}
