/*
 * Collects every named property visible in the Spring environment into one flat map.
 */
package com.af.v4.system.common.liuli.utils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.stereotype.Component;

/** 应用配置 */
@Component
public class ApplicationUtils {

    private final ConfigurableEnvironment environment;

    public ApplicationUtils(ConfigurableEnvironment environment) {
        this.environment = environment;
    }

    /** 获取全部配置项 */
    public Map<String, Object> getValues() {
        Map<String, Object> values = new HashMap<>();
        // Only enumerable sources can list their names, so others are skipped; each name is
        // resolved through the environment rather than its own source, so a key defined in several
        // sources maps to the highest-precedence value, with placeholders resolved.
        for (PropertySource<?> source : environment.getPropertySources()) {
            if (source instanceof EnumerablePropertySource<?> enumerable) {
                for (String name : enumerable.getPropertyNames()) {
                    values.put(name, environment.getProperty(name));
                }
            }
        }
        return values;
    }
}
