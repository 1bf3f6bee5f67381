// Stand-in for the host platform's DB: runs the given SQL unchanged on one in-memory H2 database (in the transaction
// scope open on the thread, if any). Its tables are created on first use from every sql/tables.sql resource on the classpath.
package kd.bos.db;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.DataStore;
import org.h2.tools.RunScript;

public class DB {

    private static final String URL = "jdbc:h2:mem:eb;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
    private static boolean tablesCreated;

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /**
     * The algoKey and route arguments are ignored here, as in every method of this stub: each
     * statement runs on the one in-memory H2 database, unlike the platform's DB, which runs it on
     * the database the route names.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            String[] labels = new String[meta.getColumnCount()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = meta.getColumnLabel(i + 1);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[labels.length];
                for (int i = 0; i < labels.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(labels, rows);
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static int execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return run(sql, conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(sql, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    /** Runs the work on the connection of the transaction scope open on this thread, else on a connection of its own. */
    private static <T> T run(String sql, Work<T> work) {
        TXHandle tx = TX.current();
        try {
            if (tx != null) {
                return work.run(tx.connection(DB::connect));
            }
            try (Connection conn = connect()) {
                return work.run(conn);
            }
        } catch (Exception e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static long genGlobalLongId() {
        return DataStore.nextId();
    }

    /** Stand-in only (the launcher's data step): inserts each map as one row, its keys naming the columns. */
    public static void insertRows(String table, List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            String columns = String.join(",", row.keySet());
            String marks = String.join(",", Collections.nCopies(row.size(), "?"));
            execute(null, "insert into " + table + " (" + columns + ") values (" + marks + ")", row.values().toArray());
        }
    }

    /** Stand-in only: drops every table and row; the tables come back empty on next use. */
    public static synchronized void clear() {
        if (tablesCreated) {
            execute(null, "drop all objects");
            tablesCreated = false;
        }
    }

    private interface Work<T> {
        T run(Connection conn) throws Exception;
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            ps.setObject(i + 1, value instanceof Date && !(value instanceof java.sql.Date) ? new Timestamp(((Date) value).getTime()) : value);
        }
    }

    private static Connection connect() throws SQLException {
        Connection conn = DriverManager.getConnection(URL);
        synchronized (DB.class) {
            if (!tablesCreated) {
                try {
                    Enumeration<URL> scripts = DB.class.getClassLoader().getResources("sql/tables.sql");
                    while (scripts.hasMoreElements()) {
                        try (Reader reader = new InputStreamReader(scripts.nextElement().openStream(), StandardCharsets.UTF_8)) {
                            RunScript.execute(conn, reader);
                        }
                    }
                } catch (java.io.IOException e) {
                    throw new SQLException(e);
                }
                tablesCreated = true;
            }
        }
        return conn;
    }
}
