package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.LongStream;

import kd.bos.db.tx.TX;

/**
 * Stand-in for the platform's database access. Statements run over JDBC on the database that the
 * system property "db.url" names, on the current thread's transaction where TX opened one, else
 * on a connection of their own that commits each statement.
 */
public final class DB {
    /** Seeded from the clock, so ids of a later run do not meet those of an earlier one. */
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    private DB() {
    }

    public static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url"));
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(route, connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params);
                 ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        withConnection(route, connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                return statement.execute();
            }
        });
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        withConnection(route, connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(statement, params);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    /** Gives count new ids, unique across threads. */
    public static long[] genLongIds(String table, int count) {
        long first = NEXT_ID.getAndAdd(count);
        return LongStream.range(first, first + count).toArray();
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i];
            // JDBC takes java.sql dates; the callers hand in java.util.Date.
            if (param instanceof Date && !(param instanceof java.sql.Date) && !(param instanceof Timestamp)) {
                param = new Timestamp(((Date) param).getTime());
            }
            statement.setObject(i + 1, param);
        }
    }

    private static <T> T withConnection(DBRoute route, Work<T> work) {
        Connection current = TX.currentConnection();
        try {
            if (current != null) {
                return work.run(current);
            }
            try (Connection connection = getConnection()) {
                return work.run(connection);
            }
        } catch (Exception e) {
            throw new IllegalStateException(route.getRouteKey() + ": " + e.getMessage(), e);
        }
    }
}
