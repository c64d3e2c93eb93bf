/*
 * Boots a sample application that scans all com.af.v4 components and registers a single master
 * data source. It then seeds a sql_person table, prints a query and prints a totals summary.
 */
package com.af.v4.example;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.service.SqlService;

import java.util.Map;

import org.json.JSONObject;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/** 示例：调用方声明数据源并使用 SqlService */
@SpringBootApplication(scanBasePackages = "com.af.v4")
public class ExampleApplication {

    @Bean
    public DynamicDataSource dataSource(DataSourceProperties properties) {
        // The key master matches the default routing name; construction opens a connection to
        // detect the database type, so the database must be reachable at startup.
        return new DynamicDataSource(Map.of("master", properties.initializeDataSourceBuilder().build()));
    }

    /** 建表并插入三行 */
    public static void init(SqlService sqlService) {
        sqlService.execSQL("init", "drop table if exists sql_person");
        sqlService.execSQL("init", "create table sql_person (name varchar(20), age int)");
        // With age 30 this leaves rows aged 30, 40 and 50, the fixture the tests rely on.
        sqlService.exec("personInsert", new JSONObject().put("age", 30));
    }

    public static void main(String[] args) {
        // Try-with-resources closes the context once both results are printed.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            SqlService sqlService = context.getBean(SqlService.class);
            init(sqlService);
            System.out.println(sqlService.query("personQuery", new JSONObject().put("minAge", 30)));
            // The condition may also be given as JSON text, here with unquoted keys.
            System.out.println(sqlService.queryTotal("personQuery", "{minAge: 30, sums: ['age']}"));
        }
    }
}
