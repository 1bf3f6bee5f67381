/*
 * Immutable connection settings: host, port, username and password, each kept exactly as passed
 * in. Nothing is decoded here.
 */
package kd.epm.eb.common.olapdao;

/**
 * OLAP 数据源：服务器地址、端口（文本）和加密的用户名、密码
 */
public class ShrekDataSource {

    private final String ip;

    /**
     * The port is a String, so callers parse it when they need a number.
     */
    private final String port;

    private final String username;

    private final String password;

    public ShrekDataSource(String ip, String port, String username, String password) {
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
