/*
 * Runs SqlService against the example application's database, reseeding three rows before each
 * test. The tests check template rendering, paging, totals, updates and the per-database choice of
 * SQL.
 */
package com.af.v4.system.common.jpa.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.af.v4.example.ExampleApplication;
import com.af.v4.system.common.core.exception.ServiceException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class)
class SqlServiceTest {

    @Autowired
    private SqlService sqlService;

    @BeforeEach
    void init() {
        // Drop and recreate means every test starts from ages 30, 40 and 50, whatever earlier
        // tests inserted or updated.
        ExampleApplication.init(sqlService);
    }

    @Test
    void getSQL() {
        assertEquals("select name, age from sql_person where age >= 40 order by age",
                sqlService.getSQL("personQuery", new JSONObject().put("minAge", 40)));
        assertEquals("select 'postgres' as username", sqlService.getSQL("envUser", new JSONObject()));
        assertThrows(ServiceException.class, () -> sqlService.getSQL("missing", new JSONObject()));
    }

    @Test
    void query() {
        assertEquals("[{\"name\":\"Bob\",\"age\":40},{\"name\":\"Cid\",\"age\":50}]",
                sqlService.query("personQuery", new JSONObject().put("minAge", 40)).toString());
    }

    @Test
    void querySQL() {
        // Page 2 of size 1 skips the age-30 row, so the first result is 40.
        assertEquals(40, sqlService.querySQL("ages", "select age from sql_person order by age", 2, 1)
                .getJSONObject(0).getInt("age"));
    }

    @Test
    void concurrentQuerySQL() {
        // All 2500 generated rows must come back, in ascending order.
        JSONArray all = sqlService.querySQL("series", "select g from generate_series(1, 2500) g order by g", -1, -1, 2500);
        assertEquals(2500, all.length());
        for (int i = 0; i < all.length(); i++) {
            assertEquals(i + 1, all.getJSONObject(i).getInt("g"));
        }
        // A zero argument yields an empty array, and a query on a missing table must surface as a
        // RuntimeException.
        assertEquals(0, sqlService.concurrentQuerySQL("series", "select 1", 0).length());
        assertThrows(RuntimeException.class, () -> sqlService.concurrentQuerySQL("bad", "select * from missing", 1));
    }

    @Test
    void queryTotal() {
        // Listing age under sums adds an age total next to the count n: 40 + 50 = 90 over two
        // rows.
        JSONObject total = sqlService.queryTotal("personQuery", new JSONObject().put("minAge", 40).put("sums", new JSONArray().put("age")));
        assertEquals(2, total.getInt("n"));
        assertEquals(90, total.getInt("age"));
        // The object form names the result key: total = 30 + 40 + 50 = 120; an empty condition
        // string still counts all three rows.
        assertEquals(120, sqlService.queryTotal("personQuery", "{minAge: 30, sums: {total: 'age'}}").getInt("total"));
        assertEquals(3, sqlService.queryTotal("personRank", "").getInt("n"));
    }

    @Test
    void exec() {
        assertEquals(3, sqlService.exec("personInsert", new JSONObject().put("age", 60)));
        // After exec adds three more rows, the update touches all six.
        assertEquals(6, sqlService.execSQL("grow", "update sql_person set age = age + 1"));
    }

    @Test
    void resolveSQL() {
        assertEquals("postgresql", sqlService.getDbTypeName());
        // resolveSQL picks the entry keyed by the current database type name, and a map lacking
        // that key raises ServiceException.
        assertEquals("select 1", sqlService.resolveSQL(new JSONObject().put("postgresql", "select 1").put("mysql", "select 2")));
        assertThrows(ServiceException.class, () -> sqlService.resolveSQL(new JSONObject().put("mysql", "select 2")));
    }
}
