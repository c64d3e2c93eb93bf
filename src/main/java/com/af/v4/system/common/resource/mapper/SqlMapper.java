/*
 * Loads a named SQL template from the classpath sql folder together with an optional JSON
 * parameter file of the same base name, and bundles both into an SqlResource.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/** SQL文件资源，位于类路径 sql/ 下 */
@Component
public class SqlMapper {

    /** 读取SQL文件及其同名 .json 参数 */
    public SqlResource getResource(String name) {
        ClassPathResource sql = new ClassPathResource("sql/" + name + ".sql");
        ClassPathResource json = new ClassPathResource("sql/" + name + ".json");
        // The SQL file is mandatory and a missing one raises ServiceException; the JSON file is
        // optional and defaults to an empty object.
        if (!sql.exists()) {
            throw new ServiceException("未找到SQL文件[" + name + "]");
        }
        try {
            return new SqlResource(sql.getContentAsString(StandardCharsets.UTF_8),
                    json.exists() ? new JSONObject(json.getContentAsString(StandardCharsets.UTF_8)) : new JSONObject());
        } catch (IOException e) {
            // Read failures are rethrown unchecked, so callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    /** SQL资源 */
    public static class SqlResource {

        private final String source;

        /**
         * The getter hands out this JSONObject itself, so changes made by a caller persist in the
         * resource.
         */
        private final JSONObject jsonParams;

        public SqlResource(String source, JSONObject jsonParams) {
            this.source = source;
            this.jsonParams = jsonParams;
        }

        public String getSource() {
            return source;
        }

        public JSONObject getJsonParams() {
            return jsonParams;
        }
    }
}
