/*
 * Puts a user, an app and an org into the request context and stores two log rows aged 91 and 89
 * days. The last purge time is moved back so that the next log call purges. Entries are then
 * logged under several trace ids, the async pool is drained, and the test checks the app log
 * fields, the per-trace query, the purge and the cutting of long descriptions.
 */
package kd.epm.eb.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.epm.eb.common.thread.EpmThreadPools;

class OperationLogUtilTest {

    @Test
    void logWritesAppAndEpmRowsPurgesOldRowsAndQueriesByTrace() throws Exception {
        // The user's name comes back later as creater.name in queried rows.
        long userId = DataStore.insert("bos_user", Map.of("name", "张三")).getLong("id");
        // The app's key, as a string, is both the id given to buildLogInfo and the BizAppID
        // expected for the entry logged under app number "eb".
        String appId = String.valueOf(DataStore.insert("bos_devportal_bizapp", Map.of("number", "eb", "name", "预算")).getPkValue());
        RequestContext.get().setCurrUserId(userId);
        RequestContext.get().setOrgId(100L);
        LocalDateTime now = LocalDateTime.now();
        // 91 days lies past the 90-day limit and 89 days within it, so exactly one of the two rows
        // is purged.
        for (int days : new int[]{91, 89}) {
            DataStore.insert("epm_operationlog", Map.of("trace", "d" + days, "createdate", Timestamp.valueOf(now.minusDays(days))));
        }
        // the purge runs at most every 4 hours: the last one was 5 hours ago
        Field lastPurge = OperationLogUtil.class.getDeclaredField("LOG_TIME");
        // Lets the test write the static field whatever its declared access.
        lastPurge.setAccessible(true);
        lastPurge.set(null, now.minusHours(5));

        // Each trace id set here groups the rows written by the next log call.
        RequestContext.get().setTraceId("a1");
        OperationLogUtil.log("eb", "eb_model", "保存", "保存体系");
        RequestContext.get().setTraceId("b2");
        // Two entries in one call share trace b2 and are queried back in the order given.
        OperationLogUtil.log(OperationLogUtil.buildLogInfo("删除", "删除体系", appId, "eb_model"),
                OperationLogUtil.buildLogInfo("启用", "启用体系", appId, "eb_model"));
        // Logging runs on CommPools, so the pool is drained before the stored rows are read.
        EpmThreadPools.CommPools.awaitIdle();

        AppLogInfo appLog = LogServiceHelper.getLogs().stream().filter(l -> "保存".equals(l.getOpName())).findFirst().get();
        assertEquals(List.of(userId, 100L, appId, "eb_model", "保存体系"), List.of(appLog.getUserID(), appLog.getOrgID(),
                appLog.getBizAppID(), appLog.getBizObjID(), appLog.getOpDescription()));

        // the purge deleted the stored row older than 90 days
        Map<String, List<Map<String, Object>>> logs = OperationLogUtil.query(Set.of("a1", "b2", "c3", "d91", "d89"));
        // c3 was never logged and d91 was purged, so neither key appears.
        assertEquals(Set.of("a1", "b2", "d89"), logs.keySet());
        Map<String, Object> row = logs.get("a1").get(0);
        assertEquals(List.of("张三", "保存", "保存体系", "eb_model"), List.of(row.get("creater.name"), row.get("operation"),
                row.get("description"), row.get("entitynumber")));
        List<Object> ops = new ArrayList<>();
        logs.get("b2").forEach(r -> ops.add(r.get("operation")));
        assertEquals(List.of("删除", "启用"), ops);

        // a description longer than the log's metadata allows (text:255) is cut to it
        RequestContext.get().setTraceId("d4");
        OperationLogUtil.log("eb", "eb_model", "保存", "体".repeat(300));
        EpmThreadPools.CommPools.awaitIdle();
        // 300 characters come back as the first 255.
        assertEquals("体".repeat(255), OperationLogUtil.query(Set.of("d4")).get("d4").get(0).get("description"));
    }
}
