// Stand-in for the host platform's database access: one in-memory H2 database per route name. The
// route's schema (resource db/<route>.sql) runs when the route is first opened. SQL runs as written,
// except the two-argument datediff(a, b) (seconds from a to b), which H2 lacks and is rewritten.
// Stored bills reach the "scm" tables named after their entity through mirror().
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

public class DB {
    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();
    private static Map<String, List<String>> scmColumns;

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(route, sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DataSet::of);
    }

    /** Runs an insert, update or delete; returns the number of rows it touched. */
    public static int execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(route, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection(route.getRouteKey()).prepareStatement(rewrite(sql));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
        return ps;
    }

    private static synchronized Connection connection(String routeKey) throws SQLException {
        Connection conn = CONNECTIONS.get(routeKey);
        if (conn == null) {
            conn = DriverManager.getConnection("jdbc:h2:mem:" + routeKey + ";DB_CLOSE_DELAY=-1");
            try (InputStream in = DB.class.getResourceAsStream("/db/" + routeKey + ".sql");
                    Statement st = conn.createStatement()) {
                if (in != null) {
                    for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!ddl.isBlank()) {
                            st.execute(ddl);
                        }
                    }
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
            CONNECTIONS.put(routeKey, conn);
        }
        return conn;
    }

    /**
     * Writes a stored bill to the "scm" tables named after its entity, as the platform keeps both in
     * one database: t_<entity> takes the bill, t_<entity>entry... its billentry rows. Column fid is
     * the bill id, fentryid the row id, f<name> field <name>, and f<x>id, where there is no field
     * <x>id, the id of reference field <x>. The bill's old rows go first; a null bill only deletes.
     */
    public static synchronized void mirror(String entity, Object billId, DynamicObject bill) {
        DBRoute scm = DBRoute.of("scm");
        if (scmColumns == null) {
            scmColumns = query(scm, "select lower(table_name), lower(column_name) from information_schema.columns"
                    + " where table_schema = 'PUBLIC' order by table_name, ordinal_position", null, rs -> {
                        Map<String, List<String>> columns = new LinkedHashMap<>();
                        while (rs.next()) {
                            columns.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getString(2));
                        }
                        return columns;
                    });
        }
        for (Map.Entry<String, List<String>> e : scmColumns.entrySet()) {
            String table = e.getKey();
            List<String> columns = e.getValue();
            boolean head = table.equals("t_" + entity);
            if (!head && !table.startsWith("t_" + entity + "entry")) {
                continue;
            }
            execute(scm, "delete from " + table + " where fid = ?", new Object[] {billId});
            if (bill == null) {
                continue;
            }
            String insert = "insert into " + table + " (" + String.join(", ", columns) + ") values ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
            Object rows = head ? Collections.singletonList(bill) : bill.get("billentry");
            if (rows instanceof List) {
                for (Object row : (List<?>) rows) {
                    Object[] values = new Object[columns.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = column((DynamicObject) row, columns.get(i).substring(1), billId);
                    }
                    execute(scm, insert, values);
                }
            }
        }
    }

    private static Object column(DynamicObject row, String name, Object billId) {
        if (name.equals("id")) {
            return billId;
        }
        Object value = row.get(name.equals("entryid") ? "id" : name);
        if (value == null && name.endsWith("id") && !row.containsProperty(name)) {
            value = row.get(name.substring(0, name.length() - 2));
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof Date ? new Timestamp(((Date) value).getTime()) : value;
    }

    /** datediff(a, b) with two arguments becomes DATEDIFF(SECOND, a, b). */
    static String rewrite(String sql) {
        StringBuilder out = new StringBuilder();
        String lower = sql.toLowerCase();
        int from = 0;
        int at;
        while ((at = lower.indexOf("datediff(", from)) >= 0) {
            int open = at + "datediff(".length();
            int depth = 1;
            int i = open;
            List<Integer> commas = new ArrayList<>();
            for (; i < sql.length() && depth > 0; i++) {
                char c = sql.charAt(i);
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                } else if (c == ',' && depth == 1) {
                    commas.add(i);
                }
            }
            out.append(sql, from, open);
            if (commas.size() == 1) {
                out.append("SECOND, ");
            }
            String args = rewrite(sql.substring(open, i - 1));
            out.append(args).append(')');
            from = i;
        }
        return out.append(sql.substring(from)).toString();
    }
}
