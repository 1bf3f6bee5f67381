// Stand-in for the host platform's OlapCommand: runs a command on the connection's in-process server.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.StringMetadataBuilder;

public class OlapCommand {

    private final OlapConnection conn;
    private final CommandInfo command;

    public OlapCommand(OlapConnection conn, CommandInfo command) {
        this.conn = conn;
        this.command = command;
    }

    public void executeNonQuery() {
        conn.server().execute((MetadataCommandInfo) command);
    }

    public OlapDataReader executeReader(StringMetadataBuilder builder) {
        return conn.server().select(conn.catalog(), (SelectCommandInfo) command);
    }

    /** A writer whose rows are saved, as one transaction, when it is closed. */
    public OlapDataWriter CreateWriter() {
        return new OlapDataWriter(conn.server(), conn.catalog(), (SaveCommandInfo) command);
    }

    public void executeCompute() {
        conn.server().compute(conn.catalog(), (ComputingCommandInfo) command);
    }

    public PropertyBag executeFunction() {
        return conn.server().call(conn.catalog(), (FunctionCommandInfo) command);
    }
}
