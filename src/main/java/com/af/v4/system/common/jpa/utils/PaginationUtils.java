/*
 * Clamps paging figures: page size to 1..1000 rows, worker count to 1..available processors.
 */
package com.af.v4.system.common.jpa.utils;

/** 分页工具 */
public class PaginationUtils {

    /** 每页行数，1 到 1000 */
    public static int determinePageSize(int totals) {
        // For example 2500 rows give 1000, and 0 gives 1.
        return Math.max(1, Math.min(totals, 1000));
    }

    /** 线程池大小，1 到处理器数 */
    public static int determineThreadPoolSize(int pageCount) {
        return Math.max(1, Math.min(pageCount, Runtime.getRuntime().availableProcessors()));
    }
}
