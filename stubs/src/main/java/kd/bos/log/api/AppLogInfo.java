// Stand-in for the host platform's AppLogInfo: one application operation-log row.
package kd.bos.log.api;

import java.util.Date;

import lombok.Data;

@Data
public class AppLogInfo {

    private Long userID;
    private Long orgID;
    private String bizAppID;
    private String bizObjID;
    private Date opTime;
    private String clientType;
    private String clientIP;
    private String clientName;
    private String opName;
    private String opDescription;
}
