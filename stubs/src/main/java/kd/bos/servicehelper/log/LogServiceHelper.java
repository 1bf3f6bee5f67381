// Stand-in for the host platform's LogServiceHelper: keeps the application log rows in memory, readable back.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    private static final List<AppLogInfo> LOGS = new ArrayList<>();

    public static synchronized void addBatchLog(List<AppLogInfo> logs) {
        LOGS.addAll(logs);
    }

    /** Stand-in only: the rows written so far. */
    public static synchronized List<AppLogInfo> getLogs() {
        return new ArrayList<>(LOGS);
    }
}
