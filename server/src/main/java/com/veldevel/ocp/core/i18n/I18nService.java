package com.veldevel.ocp.core.i18n;

import java.util.Locale;

/**
 * Localized texts from the message bundles.
 */
public interface I18nService {

    /** The text of the key in the locale, arguments filled in; the key itself when no bundle has it. */
    String getLocalizedMessage(String key, Object[] args, Locale locale);

    /** The text of the key in the locale of the current request (or the default one). */
    String i18n(String key, Object... args);
}
