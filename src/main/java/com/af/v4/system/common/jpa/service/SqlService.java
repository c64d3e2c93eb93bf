/*
 * Renders named SQL templates with the caller's parameters plus environment and resource values,
 * then runs them through SqlAction as paged queries, row totals or updates. queryTotal wraps the
 * rendered SQL in a count and sum select after dropping a trailing order by. When page number and
 * page size are both -1, the query is split into pages that run in parallel through
 * SqlNewTranService on the caller's data source, and the pages are joined back in order.
 * resolveSQL picks a dialect-specific statement by the current database type name.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.StringUtils;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.jpa.action.SqlAction;
import com.af.v4.system.common.jpa.utils.PaginationUtils;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.resource.mapper.SqlMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Because rollbackFor is Exception, checked exceptions thrown from any method here also roll back
 * the surrounding transaction.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class SqlService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlService.class);

    private final SqlMapper sqlMapper;

    private final SqlNewTranService sqlNewTranService;

    private final SqlAction sqlAction;

    private final ApplicationUtils applicationUtils;

    public SqlService(SqlMapper sqlMapper, SqlNewTranService sqlNewTranService, SqlAction sqlAction, ApplicationUtils applicationUtils) {
        this.sqlMapper = sqlMapper;
        this.sqlNewTranService = sqlNewTranService;
        this.sqlAction = sqlAction;
        this.applicationUtils = applicationUtils;
    }

    /**
     * 根据SQl文件名，获取渲染后的Sql语句
     *
     * @param name   sql的文件名
     * @param params 参数
     * @return Sql的执行语句
     */
    public String getSQL(String name, JSONObject params) {
        return getSQLByFile(name, params);
    }

    /**
     * Returns the single aggregate row, with column n for the row count and one column per entry
     * in the optional "sums" key.
     */
    public JSONObject queryTotal(String name, JSONObject params) {
        Object sums = null;
        if (params.has("sums")) {
            sums = params.get("sums");
        }
        String sql = getSQLByFile(name, params);
        sql = filterOutOrderBy(sql, sums);
        JSONArray array = sqlAction.query(name, sql);
        return array.getJSONObject(0);
    }

    public JSONObject queryTotal(String name, String str) {
        // A null or empty string becomes an empty object, so rendering can still add ENV and
        // RESOURCE to it.
        return queryTotal(name, StringUtils.isEmpty(str) ? new JSONObject() : new JSONObject(str));
    }

    public JSONArray query(String name, JSONObject params, Integer pageNo, Integer pageSize) {
        String sql = getSQLByFile(name, params);
        return sqlAction.query(name, sql, pageNo, pageSize);
    }

    public JSONArray query(String name, JSONObject params, Integer pageSize) {
        return query(name, params, 1, pageSize);
    }

    public JSONArray query(String name, JSONObject params) {
        // Without explicit paging this asks for page 1 with a page size of 1000.
        return query(name, params, 1, 1000);
    }

    public JSONArray querySQL(String name, String sql) {
        return querySQL(name, sql, 1, 1000);
    }

    public JSONArray querySQL(String name, String sql, Integer pageSize) {
        return querySQL(name, sql, 1, pageSize);
    }

    public JSONArray querySQL(String name, String sql, Integer pageNo, Integer pageSize) {
        return sqlAction.query(name, sql, pageNo, pageSize);
    }

    public JSONArray querySQL(String name, String sql, Integer pageNo, Integer pageSize, Integer totals) {
        // -1 for both page number and page size means fetch every row concurrently, and totals
        // must then be the known row count.
        if (pageNo == -1 && pageSize == -1) {
            return concurrentQuerySQL(name, sql, totals);
        }
        return this.querySQL(name, sql, pageNo, pageSize);
    }

    public JSONArray concurrentQuerySQL(String name, String sql, Integer totals) {
        // 确定每页大小
        int pageSize = PaginationUtils.determinePageSize(totals);

        // 计算总页数
        int pageCount = (int) Math.ceil((double) totals / pageSize);

        // 确定线程池大小
        int corePoolSize = PaginationUtils.determineThreadPoolSize(pageCount);

        // 创建线程池
        ExecutorService executor = Executors.newFixedThreadPool(corePoolSize);

        // 创建一个列表来保存所有的 CompletableFuture
        List<CompletableFuture<JSONArray>> futures = new ArrayList<>();

        // 遍历所有页
        String dataSource = DynamicDataSource.getDataSource();
        for (int i = 0; i < pageCount; i++) {
            // Pages are numbered from 1, and the copy gives the lambda an effectively final value.
            int pageNo = i + 1;

            // 使用 supplyAsync 执行查询并获取结果
            CompletableFuture<JSONArray> future = CompletableFuture.supplyAsync(() ->
                    DynamicDataSource.withDataSource(dataSource, () -> this.sqlNewTranService.action(name, sql, pageNo, pageSize)), executor);

            // 将 future 添加到列表中
            futures.add(future);
        }

        // 等待所有 CompletableFuture 完成
        CompletableFuture<Void> allOf = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));

        // Results are collected in the order of the futures list and not in completion order, so
        // pages are appended in page order.
        List<JSONArray> results;
        try {
            // 等待所有 CompletableFuture 完成
            allOf.join();

            // 获取所有查询结果
            results = futures.stream()
                    .map(CompletableFuture::join)
                    .toList();
        } catch (Exception e) {
            LOGGER.error("查询失败: ", e);
            executor.shutdown();
            // join wraps a task failure in an unchecked CompletionException, which is rethrown
            // after the pool is shut down.
            throw e;
        }

        JSONArray allData = new JSONArray();
        for (JSONArray result : results) {
            for (int i = 0; i < result.length(); i++) {
                allData.put(result.get(i));
            }
        }
        // Each call creates its own pool, and shutting it down here lets its threads exit.
        executor.shutdown();
        return allData;
    }

    public Integer exec(String name, JSONObject params) {
        String sql = getSQLByFile(name, params);
        return execSQL(name, sql);
    }

    public Integer execSQL(String name, String sql) {
        return sqlAction.exec(name, sql);
    }

    /**
     * 渲染SQL文件中的表达式
     *
     * @param sqlName sql文件名
     * @param params  参数
     * @return 渲染后的SQL语句
     */
    private String getSQLByFile(String sqlName, JSONObject params) {
        SqlMapper.SqlResource resource = sqlMapper.getResource(sqlName);
        String source = resource.getSource();
        // These keys are written into the caller's params object, replace any same-named entries,
        // and stay visible to the caller afterwards.
        params.put("ENV", applicationUtils.getValues());
        params.put("RESOURCE", resource.getJsonParams());
        return Expression.run(source, params.toMap()).toString();
    }

    private String filterOutOrderBy(String source, Object sums) {
        // The parenthesis balance counts the text from the last order by onward. In "select * from
        // (select a from b order by a) x" it sums to -1, which shows the order by sits inside a
        // subquery, so the whole statement is kept.
        int idx = source.toLowerCase().lastIndexOf("order by");
        if (idx == -1 || source.chars().skip(idx).map(c -> c == '(' ? 1 : c == ')' ? -1 : 0).sum() < 0) {
            idx = source.length();
        }
        // With sums ["amount"] the result is "select sum(amount) amount, count(*) n, 1 placeholder
        // from ( …) t_". An object such as {"total":"price*qty"} adds sum(price*qty) total
        // instead.
        StringBuilder sql = new StringBuilder("select ");
        if (sums != null) {
            if (sums instanceof JSONArray arraySums) {
                for (int i = 0; i < arraySums.length(); i++) {
                    String name = (String) arraySums.get(i);
                    sql.append("sum(").append(name).append(") ").append(name).append(", ");
                }
            } else if (sums instanceof JSONObject objSums) {
                for (String name : objSums.keySet()) {
                    String value = objSums.getString(name);
                    sql.append("sum(").append(value).append(") ").append(name).append(", ");
                }
            }
        }
        if (idx != -1) {
            sql.append("count(*) n, 1 placeholder from ( ")
                    .append(source, 0, idx)
                    .append(") t_");
        }
        return sql.toString();
    }

    public String getDbTypeName() {
        return DynamicDataSource.getDbType().name();
    }

    public String resolveSQL(JSONObject sqlList) {
        // 根据数据源类型，找出合适的SQL语句
        String dbType = getDbTypeName();
        // The keys of sqlList must match the database type's enum name exactly; a missing key
        // yields null and leads to a ServiceException.
        String sqlStr = sqlList.optString(dbType, null);
        if (sqlStr == null) {
            throw new ServiceException("未找到符合数据源[" + dbType + "]的SQL");
        }
        return sqlStr;
    }


}
