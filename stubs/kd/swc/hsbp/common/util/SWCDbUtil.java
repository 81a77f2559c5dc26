package kd.swc.hsbp.common.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

/**
 * Stand-in for the product's shared database utilities, through the platform's DB so that they
 * join the current thread's transaction.
 */
public final class SWCDbUtil {
    private SWCDbUtil() {
    }

    public static Object query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<?> handler) {
        return DB.query(dbRoute, sql, params, handler);
    }

    public static void execute(DBRoute dbRoute, String sql, Object[] params) {
        DB.execute(dbRoute, sql, params);
    }

    public static void executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
        DB.executeBatch(dbRoute, sql, paramsList);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        return DB.query(dbRoute, sql, params, DataSet::new);
    }
}
