// Stand-in for the platform's raw SQL access: one H2 database in memory per route, made on first
// use from the schema file db/<route>.sql of the module's resources. Statements are run as
// written; the T-SQL form "IF NOT EXISTS (<query>) <statement>" and a trailing ";" are run as
// such. Work done inside an open transaction scope rolls back with it (see TX).
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;

public class DB {

    private static final Map<String, Connection> CONNECTIONS = new LinkedHashMap<>();

    public static synchronized Connection connection(String route) {
        Connection conn = CONNECTIONS.get(route);
        try {
            if (conn == null) {
                conn = DriverManager.getConnection("jdbc:h2:mem:" + route + "_" + System.nanoTime() + ";DB_CLOSE_DELAY=-1", "sa", "");
                try (InputStream in = DB.class.getClassLoader().getResourceAsStream("db/" + route + ".sql")) {
                    if (in != null) {
                        for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                            if (!sql.trim().isEmpty()) {
                                conn.createStatement().execute(sql);
                            }
                        }
                    }
                }
                // Autocommit is off and nothing here commits, so writes stay visible on this one
                // connection and can be undone through TX savepoints, unlike the platform, where a
                // statement outside a transaction commits at once.
                conn.setAutoCommit(false);
                CONNECTIONS.put(route, conn);
            }
            TX.touch(route, conn);
            return conn;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("database " + route + ": " + e.getMessage(), e);
        }
    }

    public static synchronized Map<String, Connection> opened() {
        return CONNECTIONS;
    }

    public static synchronized void reset() {
        for (Connection conn : CONNECTIONS.values()) {
            try {
                conn.close();
            } catch (SQLException e) {
                // already gone
            }
        }
        CONNECTIONS.clear();
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    /**
     * The algoKey is ignored in this stub, unlike the platform, which uses it to name the query
     * for the algo engine.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DataSet.of(rows(connection(route.getRouteKey()), strip(sql), params));
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Connection conn = connection(route.getRouteKey());
        String text = strip(sql);
        if (text.toUpperCase().startsWith("IF NOT EXISTS")) {
            int close = closing(text, text.indexOf('('));
            if (!rows(conn, text.substring(text.indexOf('(') + 1, close), new Object[0]).isEmpty()) {
                return false;
            }
            text = text.substring(close + 1).trim();
        }
        update(conn, text, params);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Connection conn = connection(route.getRouteKey());
        int[] counts = new int[params.size()];
        for (int i = 0; i < params.size(); i++) {
            counts[i] = update(conn, strip(sql), params.get(i));
        }
        return counts;
    }

    private static String strip(String sql) {
        String text = sql.trim();
        return text.endsWith(";") ? text.substring(0, text.length() - 1).trim() : text;
    }

    private static int closing(String text, int open) {
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            if (text.charAt(i) == '(') {
                depth++;
            } else if (text.charAt(i) == ')' && --depth == 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("unbalanced brackets: " + text);
    }

    private static int update(Connection conn, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static List<Map<String, Object>> rows(Connection conn, String sql, Object[] params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return rows;
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p);
        }
        return ps;
    }
}
