package com.veldevel.ocp.selfcure.common.utils;

import java.util.Map;

import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.Expression;
import org.springframework.expression.ParserContext;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.DataBindingPropertyAccessor;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

/**
 * A Spring expression (SpEL) over a map of variables, parsed once. A variable is read by its bare
 * name ({@code cpu > 80}) or as {@code #cpu}; its getters read as properties and its public
 * methods can be called ({@code params.get('host')}). In template mode the text is literal except
 * for {@code ${expression}} parts. Type references, constructors and assignments are not allowed.
 */
public class ELScript {

    private static final SpelExpressionParser PARSER = new SpelExpressionParser();
    private static final ParserContext TEMPLATE = new TemplateParserContext("${", "}");

    private final Expression expression;

    public ELScript(String script) {
        this(script, false);
    }

    public ELScript(String script, boolean template) {
        this.expression = template ? PARSER.parseExpression(script, TEMPLATE) : PARSER.parseExpression(script);
    }

    /**
     * A template of text and expressions yields a String; a plain expression (or a template that is
     * one ${…} part) yields its value as is. Reading an unknown variable throws.
     */
    public Object eval(Map<String, Object> vars) {
        SimpleEvaluationContext context = SimpleEvaluationContext
                .forPropertyAccessors(new MapAccessor(false), DataBindingPropertyAccessor.forReadOnlyAccess())
                .withInstanceMethods()
                .withRootObject(vars)
                .build();
        vars.forEach(context::setVariable);
        return expression.getValue(context);
    }
}
