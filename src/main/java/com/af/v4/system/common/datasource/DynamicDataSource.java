/*
 * Routes each connection request to one of several named data sources, chosen by a per-thread name
 * that defaults to master. The constructor registers the targets and probes each one's database
 * product into a static map shared by all instances. Both getDbType and determineCurrentLookupKey
 * read the current thread's name, so switching with withDataSource changes the connection used and
 * the type reported together.
 */
package com.af.v4.system.common.datasource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import javax.sql.DataSource;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/** 动态数据源，按当前线程的数据源名路由 */
public class DynamicDataSource extends AbstractRoutingDataSource {

    private static final ThreadLocal<String> CURRENT = ThreadLocal.withInitial(() -> "master");

    private static final Map<String, DbType> DB_TYPES = new ConcurrentHashMap<>();

    public DynamicDataSource(Map<String, DataSource> dataSources) {
        setTargetDataSources(new HashMap<>(dataSources));
        // Opens a connection to every target at construction; the product name is lower-cased, so
        // PostgreSQL becomes postgresql, and a name matching no enum constant makes valueOf throw.
        dataSources.forEach((name, dataSource) -> DB_TYPES.put(name, DbType.valueOf(new JdbcTemplate(dataSource).execute(
                (ConnectionCallback<String>) conn -> conn.getMetaData().getDatabaseProductName().toLowerCase()))));
    }

    /** 当前数据源名 */
    public static String getDataSource() {
        return CURRENT.get();
    }

    /** 在指定数据源上执行 */
    public static <T> T withDataSource(String name, Supplier<T> action) {
        // Restoring the previous name in finally lets nested calls unwind correctly even when the
        // action throws.
        String previous = CURRENT.get();
        CURRENT.set(name);
        try {
            return action.get();
        } finally {
            CURRENT.set(previous);
        }
    }

    /** 当前数据源的数据库类型 */
    public static DbType getDbType() {
        // Null when the current name was never registered by a constructor.
        return DB_TYPES.get(getDataSource());
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return getDataSource();
    }

    /** 数据库类型 */
    public enum DbType {
        mysql, mariadb, postgresql
    }
}
