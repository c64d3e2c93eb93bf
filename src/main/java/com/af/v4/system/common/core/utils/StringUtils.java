/*
 * Null-safe emptiness check: true for null or zero-length text.
 */
package com.af.v4.system.common.core.utils;

/** 字符串工具 */
public class StringUtils {

    /** 字符串是否为空 */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
