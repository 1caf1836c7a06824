package com.veldevel.ocp.core.i18n;

import java.util.Locale;

import org.springframework.stereotype.Component;

/**
 * Resolves fields that hold a message key (names, descriptions) to their text in a locale.
 */
@Component
public class I18nFieldResolver {

    private final I18nService i18nService;

    public I18nFieldResolver(I18nService i18nService) {
        this.i18nService = i18nService;
    }

    /** The text of the key; the key itself when no bundle has it; null for a null or empty key. */
    public String resolve(String key, Locale locale) {
        if (key == null || key.isEmpty()) {
            return key;
        }
        return i18nService.getLocalizedMessage(key, null, locale);
    }
}
