/*
 * Runs raw SQL through JdbcTemplate and returns the rows as a JSONArray of column-to-value
 * objects.
 */
package com.af.v4.system.common.jpa.action;

import org.json.JSONArray;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/** SQL执行 */
@Component
public class SqlAction {

    private final JdbcTemplate jdbcTemplate;

    public SqlAction(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /** 查询全部数据 */
    public JSONArray query(String name, String sql) {
        return new JSONArray(jdbcTemplate.queryForList(sql));
    }

    /** 分页查询 */
    public JSONArray query(String name, String sql, Integer pageNo, Integer pageSize) {
        // Appends limit and offset bind parameters; pageNo is 1-based, so pageNo 2 with pageSize 1
        // gives offset 1 and returns the second row.
        return new JSONArray(jdbcTemplate.queryForList(sql + " limit ? offset ?", pageSize, (pageNo - 1) * pageSize));
    }

    /** 执行更新，返回影响行数 */
    public Integer exec(String name, String sql) {
        return jdbcTemplate.update(sql);
    }
}
