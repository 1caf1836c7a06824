/*
 * Looks keys up in the Spring MessageSource and returns the key itself when no bundle has it.
 */
package com.veldevel.ocp.core.i18n;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class I18nServiceImpl implements I18nService {

    private final MessageSource messageSource;

    public I18nServiceImpl(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    @Override
    public String getLocalizedMessage(String key, Object[] args, Locale locale) {
        // A null key returns null without asking the MessageSource.
        if (key == null) {
            return null;
        }
        // A null locale means the current request's locale from LocaleContextHolder.
        Locale effectiveLocale = locale == null ? LocaleContextHolder.getLocale() : locale;
        // The key doubles as the default message, so a missing key comes back unchanged instead of
        // throwing. normalize turns null args into an empty array, which makes Spring return the
        // raw text.
        return messageSource.getMessage(key, ErrorCodes.normalize(args), key, effectiveLocale);
    }

    @Override
    public String i18n(String key, Object... args) {
        return getLocalizedMessage(key, args, LocaleContextHolder.getLocale());
    }
}
