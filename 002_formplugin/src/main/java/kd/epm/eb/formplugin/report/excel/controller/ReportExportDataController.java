/*
 * Takes a list of report export requests from a form, cleans their file names, writes an operation
 * log entry and hands the work to a background queue. exportReportData is the entry point. It
 * checks a stop flag in a distributed cache and submits a consumer task to a thread pool. It then
 * builds a JobInfo whose params hold the JSON-serialized requests plus page and request context.
 * The job is rejected if the same set of requests is already running in POIExportCommand or
 * waiting in the publisher's queue. Otherwise a file-list record is saved, its id becomes the job
 * id, and the job is published.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.mq.consumer.ReportExportConsumer;
import kd.epm.eb.formplugin.report.excel.mq.publisher.ReportExportPublisher;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;


public class ReportExportDataController {
    private static final Log log = LogFactory.getLog(ReportExportDataController.class);

    /**
     * Holder idiom: INSTANCE is created when this nested class is first initialized, which happens
     * on the first getInstance call, and class initialization runs only once.
     */
    private static class InnerClass {
        private static final ReportExportDataController INSTANCE = new ReportExportDataController();
    }

    public static ReportExportDataController getInstance() {
        return ReportExportDataController.InnerClass.INSTANCE;
    }

    /**
     * The private constructor leaves getInstance as the only way to obtain the controller.
     */
    private ReportExportDataController() {
    }

    /**
     * 记录操作日志
     */
    private void writeHandleLog(List<ReportExportDataRequest> exportDataRequestList) {
        // Only the first request decides the log entry, so the list must be non-empty;
        // exportReportData returns early on an empty list before calling this.
        ReportExportDataRequest request = exportDataRequestList.get(0);
        ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();
        // If the export type matches none of the three branches, an entry with empty name and
        // description is still logged.
        String opName = "";
        String opDescription = "";
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA) {
            opName = ResManager.loadKDString("导出数据", "ReportExportDataController_01", "epm-eb-formplugin");
            opDescription = ResManager.loadResFormat("导出的个数：%1", "", "epm-eb-formplugin", exportDataRequestList.size());
        } else if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            opName = ResManager.loadKDString("导出模板", "ReportExportDataController_02", "epm-eb-formplugin");
            opDescription = ResManager.loadResFormat("导出的个数：%1", "", "epm-eb-formplugin", exportDataRequestList.size());
        } else if (exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
            opName = ResManager.loadKDString("按组织导出", "ReportExportDataController_03", "epm-eb-formplugin");
            // For by-organization exports the description names the first request's entity id and
            // range rather than a count.
            opDescription = ResManager.loadResFormat("导出组织：%1，组织范围：%2", "", "epm-eb-formplugin",
                    exportDataRequestList.get(0).getEntityId(),
                    exportDataRequestList.get(0).getExportByOrgRange());
        }
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, ApplicationTypeEnum.BGM.getAppnum(), request.getFormId());
        OperationLogUtil.log(logInfo);
    }

    /**
     * 过滤并去除敏感字符
     */
    public String getSecurityHeader(String sourceHeader){
        if(sourceHeader==null){
            return sourceHeader;
        }
        // Removes backquote, tilde, the listed punctuation, braces, pipe, colon, double quote,
        // question mark, angle brackets, full-width brackets, CR and LF. Dots, hyphens, slashes
        // and spaces are kept, so "Sales<Q1>|v2.xlsx" becomes "SalesQ1v2.xlsx".
        Pattern pa = Pattern.compile("[`~!@#$%^&*()\\+\\=\\{}|:\"?><【】\\r\\n]");
        Matcher matcher = pa.matcher(sourceHeader);
        // replaceAll resets the matcher, so the whole string is cleaned even though find has
        // already advanced past the first match.
        if (matcher.find()) {
            sourceHeader = matcher.replaceAll("");
        }
        return sourceHeader;
    }

    /**
     * 报表数据导出
     */
    public Map<String, String> exportReportData(List<ReportExportDataRequest> exportDataRequestList, IFormView formView, CloseCallBack closeCallBack) {
        // On rejection the map holds a single "failed" key with a localized message; on success
        // the publisher's own result map is returned.
        Map<String, String> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(exportDataRequestList)) {
            result.put("failed", ResManager.loadKDString("没有可导出的任务。", "ReportExportDataController_003", "epm-eb-formplugin"));
            return result;
        }

        // Names are cleaned before logging and before serialization into the job params, so the
        // file-list record and the worker both see the cleaned name. A null name stays null.
        for (ReportExportDataRequest request : exportDataRequestList) {
            String sourceHeader = request.getFileName();
            sourceHeader = getSecurityHeader(sourceHeader);
            request.setFileName(sourceHeader);
        }

        // 写操作日志
        writeHandleLog(exportDataRequestList);

        // The stop flag lives in the "epm" cache region. Only the value "1" stops exports; an
        // absent or other value lets them proceed. The log entry above is written before this
        // check.
        DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm");
        String breakReportExportConsumer = (String) distributeSessionlessCache.get("breakReportExportConsumer");
        // 导出任务已被停止时直接返回
        if (StringUtils.equals(breakReportExportConsumer, "1")) {
            result.put("failed", ResManager.loadKDString("系统已停止执行导出任务，如果需要启动执行导出任务，请联系管理员。", "ReportExportDataController_004", "epm-eb-formplugin"));
            return result;
        }

        // 启动队列消费线程
        ReportExportConsumer reportExportConsumer = new ReportExportConsumer(ReportExportPublisher.EXPORT_QUEUE);
        EpmThreadPools.exportConsumerThreadPool.submit(reportExportConsumer);

        // 添加到队列
        JobInfo jobInfo = createJobInfo(exportDataRequestList, formView);
        // 判断任务是否重复提交
        boolean isRepeatInQueue = checkRequestIsRepeatInQueue(jobInfo);
        if (isRepeatInQueue) {
            result.put("failed", ResManager.loadKDString("队列中已存在相同的报表导出任务，请稍后再试。", "ReportExportDataController_005", "epm-eb-formplugin"));
            return result;
        }

        Map<String, Object> params = jobInfo.getParams();
        if (params != null) {
            // 创建导出文件列表信息
            String exportFileInfo = createExportFileInfo(exportDataRequestList);
            params.put("exportfileid", exportFileInfo);
            jobInfo.setId(exportFileInfo);
        }

        return ReportExportPublisher.put(jobInfo);
    }

    /**
     * 检查导出请求是否在队列中存在
     */
    private boolean checkRequestIsRepeatInQueue(JobInfo jobInfo) {
        // Requests are compared by hashCode after a JSON round trip, so equality depends on
        // ReportExportDataRequest.hashCode. If the params carry no request list, the result is
        // false.
        Map<String, Object> params = jobInfo.getParams();

        Object paramRequestListStr = params.get("exportDataRequestList");
        List<ReportExportDataRequest> currentRequests = new ArrayList<>(16);
        if (paramRequestListStr != null) {
            currentRequests = SerializationUtils.fromJsonStringToList(paramRequestListStr.toString(), ReportExportDataRequest.class);
        }

        boolean isCommon = true;
        // 当前执行导出的请求
        if (CollectionUtils.isNotEmpty(currentRequests)) {
            // 与命令类中正在执行的请求比较
            if (CollectionUtils.isNotEmpty(POIExportCommand.currentRequestHashCodeSet)
                    && POIExportCommand.currentRequestHashCodeSet.size() == currentRequests.size()) {
                for (ReportExportDataRequest request : currentRequests) {
                    if (!POIExportCommand.currentRequestHashCodeSet.contains(request.hashCode())) {
                        isCommon = false;
                        break;
                    }
                }
                if (isCommon) {
                    return true;
                }
                // 重置
                isCommon = true;
            }

            // 遍历队列，判断当前是否存在
            for (JobInfo info : ReportExportPublisher.EXPORT_QUEUE) {
                Map<String, Object> map = info.getParams();
                Object queueRequestListStr = map.get("exportDataRequestList");
                if (queueRequestListStr != null) {
                    List<ReportExportDataRequest> queueRequests = SerializationUtils.fromJsonStringToList(queueRequestListStr.toString(), ReportExportDataRequest.class);
                    if (CollectionUtils.isNotEmpty(queueRequests)
                            && queueRequests.size() == currentRequests.size()) {

                        Set<Integer> queueRequestHashCodeSet = new HashSet<>(16);
                        for (ReportExportDataRequest request : queueRequests) {
                            queueRequestHashCodeSet.add(request.hashCode());
                        }

                        isCommon = true;
                        for (ReportExportDataRequest request : currentRequests) {
                            if (!queueRequestHashCodeSet.contains(request.hashCode())) {
                                isCommon = false;
                                break;
                            }
                        }

                        if (isCommon) {
                            return true;
                        }
                    }
                }
            }
        }

        // Also reached when the current list is empty.
        return false;
    }

    /**
     * 创建导出文件信息
     *
     * @param exportDataRequests 任务
     */
    private String createExportFileInfo(List<ReportExportDataRequest> exportDataRequests) {
        // Model and file name come from the first request only. filetype is '0' for data and
        // by-organization exports and '1' for templates. The row starts in QUEUE status with "0%"
        // progress and zero downloads.
        ReportExportDataRequest reportExportDataRequest = exportDataRequests.get(0);
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_exportfilelist");
        dy.set("model", reportExportDataRequest.getModelId());
        dy.set("fileName", reportExportDataRequest.getFileName());
        dy.set("creater", UserUtils.getUserId());
        dy.set("createdate", TimeServiceHelper.now());
        dy.set("downloadcount", 0);
        dy.set("status", ExportFileStatusEnum.QUEUE.getIndex());
        dy.set("filetype", reportExportDataRequest.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_DATA || reportExportDataRequest.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_BY_ORG ? '0' : '1');
        dy.set("modifier", UserUtils.getUserId());
        dy.set("modifydate", TimeServiceHelper.now());
        dy.set("progress", "0%");
        Object[] savedObjects = SaveServiceHelper.save(new DynamicObject[]{dy});

        // SaveServiceHelper.save returns the saved objects, and the generated id is read from the
        // single saved entry.
        return ((DynamicObject) savedObjects[0]).getString("id");
    }

    /**
     * Wraps a fresh JobInfo in a form job that may run in the background. The timeout is 1,200,000
     * ms, which is twenty minutes. Clicks go to ReportExportTaskClick, and the job is tied to the
     * calling view's page and root page.
     */
    @NotNull
    private JobFormInfo getJobFormInfo(List<ReportExportDataRequest> exportDataRequestList, IFormView formView) {
        JobInfo jobInfo = createJobInfo(exportDataRequestList, formView);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setTimeout(1200000);

        jobFormInfo.setClickClassName("kd.epm.eb.formplugin.report.excel.controller.ReportExportTaskClick");

        jobFormInfo.setParentPageId(formView.getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(formView.getFormShowParameter().getRootPageId());
        return jobFormInfo;
    }

    private boolean createExportMessageList(List<ReportExportDataRequest> exportDataRequestList, IFormView formView) {
        return true;
    }

    /**
     * The params map built here is all the worker receives. It holds the serialized requests, the
     * first request's model id, the calling page's identifiers and the caller's RequestContext as
     * Base64.
     */
    private JobInfo createJobInfo(List<ReportExportDataRequest> exportDataRequestList, IFormView formView) {
        JobInfo jobInfo = new JobInfo();
        Map<String, Object> params = new HashMap<>(16);

        params.put("exportDataRequestList", SerializationUtils.toJsonString(exportDataRequestList));
        params.put("modelId", exportDataRequestList.get(0).getModelId());

        params.put("pageId", formView.getFormShowParameter().getPageId());
        params.put("appId", formView.getFormShowParameter().getServiceAppId());
        FormConfig formConfig = formView.getFormShowParameter().getFormConfig();
        // The "formConfig" key holds only the entity type id of the form configuration, not the
        // configuration object.
        params.put("formConfig", formConfig.getEntityTypeId());
        params.put("parentPageId", formView.getFormShowParameter().getParentPageId());
        params.put("rootPageId", formView.getFormShowParameter().getRootPageId());

        params.put("requestContext", SerializationUtils.serializeToBase64(RequestContext.get()));

        // Checking getProperty first means getValue is only asked for a field the form actually
        // declares. A null value is left out of the params rather than stored.
        IDataEntityProperty rebuildSpreadProperty = formView.getModel().getProperty("userebuildspreadv1");
        if (rebuildSpreadProperty != null) {
            Object rebuildSpreadValue = formView.getModel().getValue("userebuildspreadv1");
            if (rebuildSpreadValue != null) {
                params.put("userebuildspreadv1", rebuildSpreadValue);
            }
        }

        // The form's "exporttype" value is stored under the camel-case key "exportType".
        IDataEntityProperty exportTypeProperty = formView.getModel().getProperty("exporttype");
        if (exportTypeProperty != null) {
            Object exportTypeValue = formView.getModel().getValue("exporttype");
            if (exportTypeValue != null) {
                params.put("exportType", exportTypeValue);
            }
        }

        jobInfo.setParams(params);
        return jobInfo;
    }
}
