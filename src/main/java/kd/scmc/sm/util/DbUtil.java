/*
 * Runs a SQL query on a given database route and hands back the resulting DataSet.
 */
package kd.scmc.sm.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 数据库查询工具类
 */
public class DbUtil {

    /**
     * 按路由执行查询SQL，返回结果集（调用方负责关闭）
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }
}
