/*
 * Accepts report export jobs into one bounded in-memory queue without blocking and reports the
 * outcome as a one-entry map keyed "success" or "failed" holding a localized message. The queue is
 * static, so every caller in the JVM shares it.
 */
package kd.epm.eb.formplugin.report.excel.mq.publisher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;

public class ReportExportPublisher {

    private static final Log log = LogFactory.getLog(ReportExportPublisher.class);

    /**
     * Holds at most 10000 jobs; when it is full, offer returns false at once and put reports the
     * busy message instead of waiting.
     */
    public static final BlockingQueue<JobInfo> EXPORT_QUEUE = new ArrayBlockingQueue<>(10000);

    public  static Map<String, String> put(JobInfo jobInfo) {
        Map<String, String> result = new HashMap<>(16);

        try {
            // A null job is rejected up front, because ArrayBlockingQueue.offer throws
            // NullPointerException on null.
            if(null == jobInfo) {
                result.put("failed",
                        ResManager.loadKDString("不允许提交一个空的导出任务。",
                                "ReportExportPublisher_001", "epm-eb-formplugin"));
                return result;
            }
            boolean offer = EXPORT_QUEUE.offer(jobInfo);
            if (offer) {
                result.put("success",
                        ResManager.loadKDString("报表导出任务提交成功，请关注下载列表的导出进度。",
                                "ReportExportDataController_001", "epm-eb-formplugin"));
            } else {
                result.put("failed",
                        ResManager.loadKDString("报表导出任务已满，系统繁忙，请稍后再试。",
                                "ReportExportDataController_002", "epm-eb-formplugin"));
            }

        } catch (Exception e) {
            // Unexpected exceptions still yield a "failed" entry, carrying the request trace id so
            // it can be matched to the log.
            log.error("ReportExportPublisher error:");
            log.error(e);
            result.put("failed",
                    ResManager.loadResFormat("提交导出任务发生异常【%1】，请联系管理员。",
                            "ReportExportPublisher_002",
                            "epm-eb-formplugin",
                            RequestContext.get().getTraceId()));
        }

        return result;
    }
}
