package com.veldevel.ocp.core.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Turns a message key into its text in the default language (English). Text that is not a key is returned as it
 * is, so applying it twice gives the same result.
 */
public final class InternationalizationParser {

    private InternationalizationParser() {}

    public static String getDefaultContent(String content) {
        if (content == null || content.isEmpty()) {
            return content;
        }
        try {
            return ResourceBundle.getBundle(ErrorCodes.BUNDLE, Locale.ROOT).getString(content);
        } catch (MissingResourceException e) {
            return content;
        }
    }
}
