// Replacement for the shared AR/AP library's DbMocker: raw SQL on a route, handed to DB.
package kd.fi.arapcommon.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DbMocker {

    public static boolean execute(DBRoute route, String sql) {
        return DB.execute(route, sql);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return DB.queryDataSet(algoKey, route, sql);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return DB.executeBatch(route, sql, params);
    }
}
