/*
 * Stamps audit properties onto an OLAP write command through one shared instance created when the
 * class loads.
 */
package kd.epm.eb.common.elasticsearch;

import kd.bos.context.RequestContext;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.CommandInfo;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;

/**
 * 数据审计：把操作人、来源和体系、立方体附到写数命令上，随命令记入 Shrek 日志
 */
public class OlapDataAuditService {

    private static final OlapDataAuditService instance = new OlapDataAuditService();

    public static OlapDataAuditService getInstance() {
        return instance;
    }

    private OlapDataAuditService() {
    }

    /**
     * Reads user id and login IP from RequestContext at call time, and stores them with the model
     * and cube numbers in the command's property bag.
     */
    public void enhanceCommandWithAudit(String modelNumber, String cubeNumber, CommandInfo command) {
        RequestContext ctx = RequestContext.get();
        PropertyBag properties = command.getProperties();
        properties.set("auditModel", modelNumber);
        properties.set("auditCube", cubeNumber);
        properties.set("auditUser", ctx.getUserId());
        properties.set("auditIp", ctx.getLoginIP());
        // The event is added only when OlapContext returns a save context; otherwise no auditEvent
        // entry is set by this method.
        SaveDataContext saveDataContext = OlapContext.getSaveDataContext();
        if (saveDataContext != null) {
            properties.set("auditEvent", saveDataContext.getEvent().name());
        }
    }
}
