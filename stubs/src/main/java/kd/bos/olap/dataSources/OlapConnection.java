// Stand-in for the host platform's OlapConnection: opens the in-process server that the data source URL names
// (no network). Opening fails when the URL has no host or port, or no user is given; the initial catalog is
// the cube that data commands work on.
package kd.bos.olap.dataSources;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class OlapConnection {

    private final Map<String, String> settings = new HashMap<>();
    private String userName;
    private String password;
    private OlapServer server;

    public OlapConnection(String connectionString) {
        for (String part : connectionString.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                settings.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void Open() {
        String dataSource = settings.get("Data Source");
        URI uri = URI.create(String.valueOf(dataSource));
        if (uri.getHost() == null || uri.getPort() < 0 || userName == null || userName.trim().isEmpty()) {
            throw new IllegalStateException("cannot connect to OLAP server " + dataSource);
        }
        server = OlapServer.of(dataSource);
    }

    public void Close() {
        server = null;
    }

    OlapServer server() {
        if (server == null) {
            throw new IllegalStateException("the OLAP connection is not open");
        }
        return server;
    }

    String catalog() {
        return settings.get("Initial Catalog");
    }
}
