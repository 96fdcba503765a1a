/*
 * Parses the rule text once, in the constructor, and keeps the compiled expression so that each
 * evaluate call only runs it against a new root object. One static parser is shared by every
 * instance.
 */
package com.rallavex.tse.core.service.resource;

import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.tse.common.util.exception.RallavexException;
import com.rallavex.tse.common.util.exception.TseErrorCode;

import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * A resource group rule: a SpEL expression evaluated with the task as root object.
 */
public class RuleEvaluator {

    private static final SpelExpressionParser PARSER = new SpelExpressionParser();

    private final Expression expression;

    public RuleEvaluator(String expr) {
        // Blank text is rejected with PARAM_ERROR before any parsing. Text with bad syntax fails
        // later, inside parseExpression, with the parser's own exception.
        if (StringUtils.isBlank(expr)) {
            throw new RallavexException(TseErrorCode.PARAM_ERROR, "rule expression is empty");
        }
        this.expression = PARSER.parseExpression(expr);
    }

    public boolean evaluate(Object root) {
        // Only a result that converts to Boolean TRUE counts as a match, so a null result counts
        // as no match, like false. For example, type == 'shell' gives false for a root whose type
        // is sql.
        return Boolean.TRUE.equals(expression.getValue(root, Boolean.class));
    }
}
