/*
 * Before a controller response is written, walks the body's object graph and rewrites annotated
 * String fields in place with their localized text, then returns the same object. Objects are
 * opened by reflection only when their class name starts with the platform's package prefix and
 * the class is not an enum. Collections, map values and object arrays are descended into. An
 * identity set of visited objects stops cycles and repeat visits.
 */
package com.veldevel.ocp.core.i18n;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * Replaces the {@link InternationalizationParse} fields of response bodies by their text in the request's
 * locale. Walks beans, collections, maps and arrays of the platform's own types.
 */
@ControllerAdvice
public class InternationalizationResponseAdvice implements ResponseBodyAdvice<Object> {

    /**
     * Class-name prefix that lets an object be opened by reflection. Once an object is opened, its
     * superclasses are walked whatever their package.
     */
    private static final String OWN_PACKAGE = "com.veldevel.ocp.";

    private final I18nService i18nService;

    public InternationalizationResponseAdvice(I18nService i18nService) {
        this.i18nService = i18nService;
    }

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Accepts every return type and converter, so every body passed to this advice is walked.
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType,
            Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request,
            ServerHttpResponse response) {
        // The identity set compares by reference: beans with equal contents are each visited, and
        // their equals and hashCode are never called.
        translate(body, LocaleContextHolder.getLocale(), java.util.Collections.newSetFromMap(new IdentityHashMap<>()));
        return body;
    }

    void translate(Object value, Locale locale, Set<Object> seen) {
        // A second visit to the same object returns at once. This ends cycles and keeps a shared
        // object from being translated twice.
        if (value == null || !seen.add(value)) {
            return;
        }
        if (value instanceof Collection) {
            Collection<?> c = (Collection<?>) value;
            // a collection of plain values (numbers, texts, foreign types) holds nothing to translate
            boolean anyTranslatable = c.stream()
                    .anyMatch(o -> o != null && (isOwnType(o) || o instanceof Collection || o instanceof Map));
            if (!anyTranslatable) {
                return;
            }
            for (Object o : c) {
                translate(o, locale, seen);
            }
            return;
        }
        // Only the values are walked; map keys are left as they are.
        if (value instanceof Map) {
            for (Object o : ((Map<?, ?>) value).values()) {
                translate(o, locale, seen);
            }
            return;
        }
        // Primitive arrays are not Object[]; they fall through to isOwnType, which rejects them.
        if (value instanceof Object[]) {
            for (Object o : (Object[]) value) {
                translate(o, locale, seen);
            }
            return;
        }
        if (!isOwnType(value)) {
            return;
        }
        Class<?> type = value.getClass();
        // Walks up the class chain so that fields declared in superclasses are seen too, stopping
        // before Object.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                // Any reflective or runtime failure for this field, including one from the
                // localization call, is caught below. The field keeps its value and the loop moves
                // on to the next field.
                try {
                    field.setAccessible(true);
                    Object fieldValue = field.get(value);
                    // An annotated field that is not a String, or is null, is walked like any
                    // other field.
                    if (field.isAnnotationPresent(InternationalizationParse.class) && fieldValue instanceof String) {
                        field.set(value, i18nService.getLocalizedMessage((String) fieldValue, null, locale));
                    } else {
                        translate(fieldValue, locale, seen);
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // not accessible (module rules): leave as it is
                }
            }
        }
    }

    private static boolean isOwnType(Object value) {
        Class<?> type = value.getClass();
        // Enums are excluded, so enum constants are never reflected into.
        return type.getName().startsWith(OWN_PACKAGE) && !type.isEnum();
    }
}
