package com.veldevel.ocp.core.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The outcome of a precheck: valid unless an item of level INVALID was added; warnings keep it valid. Item
 * messages are the error codes' texts in the current locale.
 */
@Data
@NoArgsConstructor
public class CommonCheckResult {

    /** Looks up a message key with arguments in a locale (e.g. I18nService::getLocalizedMessage). */
    @FunctionalInterface
    public interface MessageResolver {
        String resolve(String key, Object[] args, Locale locale);
    }

    public enum Level {
        INVALID, WARNING
    }

    private Boolean valid = true;
    private List<CheckErrorItem> checkResults = new ArrayList<>();
    private transient MessageResolver messageResolver;

    public CommonCheckResult(MessageResolver messageResolver) {
        this.messageResolver = messageResolver;
    }

    public CommonCheckResult invalid(ErrorCodes errorCode, Object... args) {
        valid = false;
        checkResults.add(item(Level.INVALID, errorCode, args));
        return this;
    }

    public CommonCheckResult warning(ErrorCodes errorCode, Object... args) {
        checkResults.add(item(Level.WARNING, errorCode, args));
        return this;
    }

    private CheckErrorItem item(Level level, ErrorCodes errorCode, Object[] args) {
        String message = messageResolver != null
                ? messageResolver.resolve(errorCode.getKey(), args, LocaleContextHolder.getLocale())
                : errorCode.format(args);
        return new CheckErrorItem(level, errorCode.name(), message);
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CheckErrorItem {
        private Level level;
        private String errorCode;
        private String errorMessage;
    }
}
