/*
 * Delegates paged queries to SqlAction inside a transaction that starts fresh when called through
 * the Spring proxy: a caller's transaction is suspended meanwhile, and any exception, checked or
 * not, rolls back only this inner one.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.jpa.action.SqlAction;

import org.json.JSONArray;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/** 在新事务中执行SQL */
@Service
@Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
public class SqlNewTranService {

    private final SqlAction sqlAction;

    public SqlNewTranService(SqlAction sqlAction) {
        this.sqlAction = sqlAction;
    }

    /** 分页查询 */
    public JSONArray action(String name, String sql, Integer pageNo, Integer pageSize) {
        return sqlAction.query(name, sql, pageNo, pageSize);
    }
}
