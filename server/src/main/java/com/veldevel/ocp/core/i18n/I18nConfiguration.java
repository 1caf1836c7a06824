/*
 * Defines the MessageSource bean that I18nServiceImpl reads, using the same bundle base name as
 * ErrorCodes.
 */
package com.veldevel.ocp.core.i18n;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * The message bundle of the platform: classpath i18n/messages*.properties (UTF-8), English by default.
 */
@Configuration
public class I18nConfiguration {

    @Bean
    public MessageSource messageSource() {
        ResourceBundleMessageSource source = new ResourceBundleMessageSource();
        source.setBasenames(ErrorCodes.BUNDLE);
        source.setDefaultEncoding(StandardCharsets.UTF_8.name());
        // A locale with no bundle file falls back to the English default and the base file, not to
        // the JVM's locale.
        source.setFallbackToSystemLocale(false);
        source.setDefaultLocale(Locale.ENGLISH);
        // A message looked up with no arguments is returned as raw text, so its single quotes are
        // kept; MessageFormat is applied only when arguments are given.
        source.setAlwaysUseMessageFormat(false);
        return source;
    }
}
