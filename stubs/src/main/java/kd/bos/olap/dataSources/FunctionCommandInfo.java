// Stand-in for the host platform's FunctionCommandInfo: calls a server function by name with in-parameters;
// the server's functions are listed in OlapServer.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

public class FunctionCommandInfo extends CommandInfo {

    final String name;
    final PropertyBag parameters;

    public FunctionCommandInfo(String name, PropertyBag parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    /** The number of cubes on the connection's server. */
    public static int getCubeCount(OlapConnection conn) {
        PropertyBag out = new OlapCommand(conn, new FunctionCommandInfo("cubeCount", new PropertyBag())).executeFunction();
        return Integer.parseInt(out.get("count"));
    }
}
