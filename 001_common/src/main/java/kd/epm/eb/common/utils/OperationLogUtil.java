/*
 * Writes operation logs to the platform log service, mirrors them into the epm_operationlog
 * entity, and reads them back grouped by trace id. Every log overload ends in the List variant,
 * which calls LogServiceHelper.addBatchLog and then epmLogs, and turns any Throwable into a
 * warning. epmLogs builds the entity rows on the calling thread, stamped with the current
 * request's trace id. It then saves them on a shared pool thread, which may first purge rows older
 * than 90 days. The purge runs once 5000 batches have been counted or four hours have passed since
 * the last purge, tracked in static fields.
 */
package kd.epm.eb.common.utils;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.thread.EpmThreadPools;

@SuppressWarnings("SameParameterValue")
public final class OperationLogUtil {
	private static final Log log = LogFactory.getLog(OperationLogUtil.class);

	/**
	 * All user, org, time and client details come from the current RequestContext, so the calling
	 * thread must carry one; client type and client name both get the client value.
	 */
	public static AppLogInfo buildLogInfo(String opName, String opDescription, String bizAppId, String bizEntityNumber) {
		AppLogInfo logInfo = new AppLogInfo();
		logInfo.setUserID(UserUtils.getUserId());
		logInfo.setBizAppID(bizAppId);
		logInfo.setBizObjID(bizEntityNumber);
		logInfo.setOrgID(RequestContext.get().getOrgId());
		logInfo.setOpTime(TimeServiceHelper.now());
		logInfo.setClientType(RequestContext.get().getClient());
		logInfo.setClientIP(RequestContext.get().getLoginIP());
		logInfo.setClientName(RequestContext.get().getClient());
		logInfo.setOpName(opName);
		logInfo.setOpDescription(opDescription);
		return logInfo;
	}

	public static void log(String bizId, String entityNumber, String opName, String opDescription) {
		// bizId is resolved to an app id through AppMetadataCache before the info is built.
		log(buildLogInfo(opName, opDescription, AppMetadataCache.getAppInfo(bizId).getId(), entityNumber));
	}

	public static void log(AppLogInfo logInfo) {
		// A null info is ignored instead of being logged.
		if (logInfo == null) return;
		log(Collections.singletonList(logInfo));
	}

	public static void log(AppLogInfo... logs) {
		log(Arrays.asList(logs));
	}

	public static void log(List<AppLogInfo> logs) {
		try {
			// If addBatchLog throws, epmLogs is skipped, because both calls share this try.
			LogServiceHelper.addBatchLog(logs);
			epmLogs(logs);
		} catch (Throwable ex) {
			log.warn("write-log-error:", ex);
		}
	}

	public static void epmLogs(List<AppLogInfo> logs) {
		if (logs == null || logs.size() == 0) return;
		int index = 0;
		// The trace id is read once on the calling thread and shared by every row in the batch.
		String traceId = RequestContext.get().getTraceId();
		DynamicObject[] epmLogs = new DynamicObject[logs.size()];
		for (AppLogInfo _log : logs) {
			DynamicObject epmLog = BusinessDataServiceHelper.newDynamicObject("epm_operationlog");
			DynamicObjectType dot = epmLog.getDynamicObjectType();
			epmLog.set("creater", _log.getUserID());
			epmLog.set("createdate", _log.getOpTime());
			epmLog.set("trace", traceId);
			epmLog.set("operation", MetaUtils.limitMetaLength(dot, "operation", _log.getOpName()));
			epmLog.set("description", MetaUtils.limitMetaLength(dot, "description", _log.getOpDescription()));
			epmLog.set("entitynumber", MetaUtils.limitMetaLength(dot, "entitynumber", _log.getBizObjID()));
			epmLogs[index++] = epmLog;
		}
		// Saving is asynchronous, so this returns before rows are stored, and errors in the task
		// are not caught by log's try.
		EpmThreadPools.CommPools.execute(() -> {
			deleteEpmLogs();
			DynamicObjectUtils.save(epmLogs);
		});
	}

	/**
	 * Batches handed to deleteEpmLogs since the last purge.
	 */
	private static int LOG_COUNT = 0;
	private static final int LOG_MAX_SIZE = 5000;
	/**
	 * Time of the last purge; null until the first call.
	 */
	private static LocalDateTime LOG_TIME = null;
	/**
	 * Negative so that adding it to the calendar moves the cutoff back 90 days.
	 */
	private static final int LOG_DAY_RANGE = -90;
	@SuppressWarnings("MagicConstant")
	private static void deleteEpmLogs() {
		LOG_COUNT++;
		LocalDateTime currTime = LocalDateTime.now();
		// On the first call LOG_TIME becomes now, so the duration is zero and only the count can
		// trigger a purge.
		if (LOG_TIME == null) LOG_TIME = currTime;
		Duration duration = Duration.between(LOG_TIME, currTime);
		// toHours truncates, so 3h59m does not trigger, while the 5000th batch always does.
		if (LOG_COUNT >= LOG_MAX_SIZE || duration.toHours() >= 4) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Timestamp(System.currentTimeMillis()));
			calendar.add(Calendar.DAY_OF_YEAR, LOG_DAY_RANGE);
			DB.execute(BgBaseConstant.epm, "delete from t_eb_operationlog where fcreatedate < ?",
					new Object[]{calendar.getTime()});
			// Both counters reset after a purge, so the next window starts from this call.
			LOG_COUNT = 0;
			LOG_TIME = currTime;
		}
	}

	public static Map<String, List<Map<String, Object>>> query(Set<String> traceIds) {
		// Null or empty input returns an empty map without querying.
		if (traceIds == null || traceIds.isEmpty()) return Collections.emptyMap();
		Map<String, List<Map<String, Object>>> logsMap = new HashMap<>(traceIds.size());
		QFBuilder builder = new QFBuilder();
		builder.add("trace", "in", traceIds);
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryOperationLog", "epm_operationlog",
				"id,creater.name,createdate,trace,operation,description,entitynumber", builder.toArray(), null)) {
			if (ds != null) {
				for (Row row : ds) {
					// Rows are grouped by trace; trace ids with no rows do not appear in the map.
					List<Map<String, Object>> logs = logsMap.computeIfAbsent(row.getString("trace"), f -> new ArrayList<>());
					logs.add(CommonServiceHelper.transDataMap(ds, row));
				}
			}
		}
		return logsMap;
	}

}
