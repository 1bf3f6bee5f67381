// Stand-in for the host platform's OLAP command base: the properties (trace and audit codes) sent with a command
// and kept with it in the server's log.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

public abstract class CommandInfo {

    private final PropertyBag properties = new PropertyBag();

    public PropertyBag getProperties() {
        return properties;
    }
}
