/*
 * Evaluates a SpEL template in which only #{...} parts are computed and other text is kept as is;
 * names inside resolve to keys of the params map, and the restricted context allows property reads
 * only.
 */
package com.af.v4.system.common.expression;

import java.util.Map;

import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

/** 表达式，#{...} 中的内容按参数求值 */
public class Expression {

    /** 以参数渲染表达式模板 */
    public static Object run(String source, Map<String, Object> params) {
        return new SpelExpressionParser().parseExpression(source, new TemplateParserContext())
                .getValue(SimpleEvaluationContext.forPropertyAccessors(new MapAccessor()).build(), params);
    }
}
