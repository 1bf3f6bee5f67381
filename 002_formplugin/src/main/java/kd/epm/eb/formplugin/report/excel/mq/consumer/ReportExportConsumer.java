/*
 * Drains a queue of report export jobs in an endless loop, running each job's POIExportCommand on
 * a shared thread pool and waiting up to one day for it. run looks up the distributed "epm" cache
 * once, then on each pass checks a stop flag and calls doExport, which blocks until a job arrives.
 * Any exception while taking, running or waiting for a job is logged and reported through
 * POIExportCommand.handleError against the job's export file id. The queue must be supplied
 * through the constructor or setExportQueue before run starts.
 */
package kd.epm.eb.formplugin.report.excel.mq.consumer;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;

public  class ReportExportConsumer implements Runnable {

    private static final Log log = LogFactory.getLog(ReportExportConsumer.class);

    /**
     * Source of jobs, shared with whoever enqueues them; while it is null doExport returns at once
     * without taking anything.
     */
    private BlockingQueue<JobInfo> exportQueue;

    public ReportExportConsumer(BlockingQueue<JobInfo> exportQueue) {
        this.exportQueue = exportQueue;
    }
    public ReportExportConsumer() {
    }

    public BlockingQueue<JobInfo> getExportQueue() {
        return exportQueue;
    }

    public void setExportQueue(BlockingQueue<JobInfo> exportQueue) {
        this.exportQueue = exportQueue;
    }

    @Override
    public void run() {

        DistributeSessionlessCache distributeSessionlessCache
                = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm");

        // Each pass handles at most one job, and the loop ends only when isBreak reports the stop
        // flag.
        while (true) {

            boolean isBreak = isBreak(distributeSessionlessCache);
            if (isBreak) {
                return;
            }

            doExport();
        }
    }

    /**
     * The flag is read only while jobs are waiting; with an empty queue this returns false and the
     * loop goes on to block in take(). Only the cached string "1" stops the consumer; any other
     * value or a missing entry keeps it running.
     */
    private boolean isBreak(DistributeSessionlessCache distributeSessionlessCache) {

        if (null != this.exportQueue && this.exportQueue.size() > 0) {
            String breakReportExportConsumer = (String) distributeSessionlessCache.get("breakReportExportConsumer");
            return StringUtils.equals(breakReportExportConsumer, "1");
        }

        return false;
    }


    /**
     * 从队列中取出一个导出任务并执行
     */
    public void doExport() {
        if(null == exportQueue) {
            return;
        }
        // Both are pre-set so the error log and handleError get non-null values even when take()
        // itself fails, for example on interruption. exportFileId stays empty when params lack
        // exportfileid.
        JobInfo jobInfo = new JobInfo();
        String exportFileId = "";
        try {
            jobInfo = exportQueue.take();
            POIExportCommand poiExportCommand = new POIExportCommand(jobInfo);

            Map<String, Object> params = jobInfo.getParams();
            if (params != null && params.get("exportfileid") != null) {
                exportFileId = params.get("exportfileid") + "";
            }

            Future<?> submit = null;
            try {
                //提交导出任务并限时等待
                 submit = EpmThreadPools.exportConsumerExecuteThreadPool.submit(new ExportRunnable(poiExportCommand));
                // Waits at most 86400 seconds (24 hours); the consumer loop is held for that whole
                // time, so jobs run one after another rather than in parallel.
                submit.get(86400, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                // Unwraps a business exception from the worker so its own message reaches
                // handleError below; any other cause is rethrown as the ExecutionException.
                if (e.getCause() instanceof KDBizException) {
                    throw (KDBizException) e.getCause();
                }
                throw e;
            } catch (TimeoutException e) {
                // cancel(true) requests interruption of the worker thread before the timeout is
                // reported as a business error.
                submit.cancel(true);
                throw new KDBizException(ResManager.loadKDString("导出超时，请重新再试。", "POIExportCommand_002", "epm-eb-formplugin"));
            }
        } catch (Exception e) {
            log.info("ReportExportConsumer jobInfo:" + SerializationUtils.toJsonString(jobInfo));
            log.error(e);
            String exceptionInfo = ResManager.loadResFormat("消费导出任务发生异常[%1]，请联系管理员。",
                    "ReportExportConsumer_001", "epm-eb-formplugin",RequestContext.get().getTraceId());
            // Business exceptions carry a message meant for the user, so it replaces the generic
            // text that carries the request trace id.
            if (e instanceof KDBizException) {
                exceptionInfo = e.getMessage();
            }
            new POIExportCommand().handleError(exportFileId, exceptionInfo);
            return;
        } finally {
            // Runs after every job, whether it succeeded or failed, clearing the static set on
            // POIExportCommand before the next job is taken.
            POIExportCommand.currentRequestHashCodeSet = null;
        }
    }

    /**
     * Wraps the command as a Runnable for the executor; exceptions thrown by execute reach
     * doExport through Future.get as an ExecutionException.
     */
    static class ExportRunnable implements Runnable {

        private final POIExportCommand poiExportCommand;

        public ExportRunnable(POIExportCommand poiExportCommand) {
            this.poiExportCommand = poiExportCommand;
        }

        @Override
        public void run() {
            poiExportCommand.execute();
        }
    }
}
