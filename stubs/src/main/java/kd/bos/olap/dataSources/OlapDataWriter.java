// Stand-in for the host platform's OlapDataWriter: collects rows (members in the save's dimension order, values
// in its measure order) and saves them as one transaction when closed.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class OlapDataWriter {

    private final OlapServer server;
    private final String catalog;
    private final SaveCommandInfo command;
    private final List<Object[]> rows = new ArrayList<>();

    OlapDataWriter(OlapServer server, String catalog, SaveCommandInfo command) {
        this.server = server;
        this.catalog = catalog;
        this.command = command;
    }

    public void write(String[] members, Object[] values) {
        Object[] row = new Object[members.length + values.length];
        System.arraycopy(members, 0, row, 0, members.length);
        System.arraycopy(values, 0, row, members.length, values.length);
        rows.add(row);
    }

    public void close() {
        if (!rows.isEmpty()) {
            server.save(catalog, command, rows);
            rows.clear();
        }
    }
}
