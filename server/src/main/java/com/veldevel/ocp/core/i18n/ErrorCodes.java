/*
 * Gives each error code an exception kind and a message key, and turns codes into exceptions and
 * text. exception picks the exception class from the code's kind. That exception's constructor
 * then calls format, which looks the key up in the i18n/messages bundle and fills the pattern with
 * the arguments after normalize has made them plain values. When the bundle or the key is missing,
 * the text falls back to the constant's name plus its arguments. defaultOf goes the other way,
 * from an exception class to a generic code.
 */
package com.veldevel.ocp.core.i18n;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.exception.UnexpectedException;

/**
 * The platform's error codes. Each code's text lives in the bundle {@code i18n/messages} under
 * {@link #getKey()}; its kind decides which exception {@link #exception(Object...)} makes.
 */
public enum ErrorCodes {

    /**
     * The kind in parentheses decides the exception class. The constant's name, lowercased with
     * underscores turned into dots, is its bundle key, so renaming a constant needs its bundle
     * entry renamed too.
     */
    AGENT_CONNECT_FAILED(Kind.UNEXPECTED),
    BINLOG_CLUSTER_BUILTIN_PARAMETER_TEMPLATE_UNSUPPORTED_OPERATE(Kind.BAD_REQUEST),
    BINLOG_CLUSTER_CANNOT_DELETE_LAST_SERVER(Kind.BAD_REQUEST),
    BINLOG_CLUSTER_COMPUTE_HOST_SERVICE_NOT_FOUND(Kind.NOT_FOUND),
    BINLOG_CLUSTER_ID_NOT_FOUND(Kind.NOT_FOUND),
    BINLOG_CLUSTER_NAME_ALREADY_EXISTS(Kind.BAD_REQUEST),
    BINLOG_CLUSTER_PARAMETER_TEMPLATE_NAME_ALREADY_EXISTS(Kind.BAD_REQUEST),
    BINLOG_CLUSTER_PARAMETER_TEMPLATE_NOT_FOUND(Kind.NOT_FOUND),
    BINLOG_CLUSTER_STATUS_INVALID(Kind.BAD_REQUEST),
    BINLOG_CLUSTER_UPGRADE_VERSION_NOT_SUPPORTED(Kind.BAD_REQUEST),
    BINLOG_HOST_COMMAND_NOT_FOUND(Kind.NOT_FOUND),
    BINLOG_INSTANCE_CAN_NOT_ACCESS(Kind.UNEXPECTED),
    BINLOG_INSTANCE_FAILED_ADD_REPLICATE(Kind.UNEXPECTED),
    BINLOG_INSTANCE_FAILED_SET_PARAMETER(Kind.UNEXPECTED),
    BINLOG_INSTANCE_FAILED_SWITCH_MASTER(Kind.UNEXPECTED),
    BINLOG_INSTANCE_KILL_PROCESS_FAILED(Kind.UNEXPECTED),
    BINLOG_INSTANCE_NAME_GENERATE_FAILED(Kind.UNEXPECTED),
    BINLOG_INSTANCE_NAME_NOT_RECORD(Kind.BAD_REQUEST),
    BINLOG_INSTANCE_NOT_ALLOWED_DELETE_LAST_INSTANCE(Kind.BAD_REQUEST),
    BINLOG_INSTANCE_NOT_ALLOWED_DELETE_MASTER(Kind.BAD_REQUEST),
    BINLOG_INSTANCE_NOT_FOUND(Kind.NOT_FOUND),
    BINLOG_INSTANCE_NOT_STARTED(Kind.UNEXPECTED),
    BINLOG_INSTANCE_NOT_STOPPED(Kind.UNEXPECTED),
    BINLOG_INSTANCE_REPLICATE_NUMBER_LIMIT(Kind.BAD_REQUEST),
    BINLOG_INSTANCE_ROLE_INVALID(Kind.BAD_REQUEST),
    BINLOG_INSTANCE_STATUS_INVALID(Kind.BAD_REQUEST),
    BINLOG_INSTANCE_STATUS_NOT_NORMAL(Kind.BAD_REQUEST),
    BINLOG_INSTANCE_STATUS_OPERATING(Kind.BAD_REQUEST),
    BINLOG_METADB_DATABASE_ALREADY_EXISTS(Kind.BAD_REQUEST),
    BINLOG_METADB_TENANT_MODE_MYSQL_ONLY(Kind.BAD_REQUEST),
    BINLOG_METADB_USER_NOT_EXISTS(Kind.NOT_FOUND),
    BINLOG_SERVER_ID_NOT_FOUND(Kind.NOT_FOUND),
    BINLOG_SERVER_IP_NOT_FOUND(Kind.NOT_FOUND),
    BINLOG_SERVER_NOT_ACCESSIBLE(Kind.UNEXPECTED),
    BINLOG_SERVER_PROCESS_NOT_STARTED(Kind.UNEXPECTED),
    BINLOG_SERVER_PROCESS_NOT_STOPPED(Kind.UNEXPECTED),
    BINLOG_SERVER_STATUS_INVALID(Kind.BAD_REQUEST),
    BINLOG_TENANT_SERVICE_ALREADY_EXISTS(Kind.BAD_REQUEST),
    BINLOG_TENANT_SERVICE_CLUSTER_NOT_IN_OB_LINKS(Kind.BAD_REQUEST),
    BINLOG_TENANT_SERVICE_HAS_CREATING(Kind.BAD_REQUEST),
    BINLOG_TENANT_SERVICE_INSTANCE_NAME_NOT_FOUND(Kind.NOT_FOUND),
    BINLOG_TENANT_SERVICE_MASTER_NOT_FOUND(Kind.NOT_FOUND),
    BINLOG_TENANT_SERVICE_NOT_ACTIVE(Kind.BAD_REQUEST),
    BINLOG_TENANT_SERVICE_OBPROXY_VERSION_NOT_SUPPORT(Kind.BAD_REQUEST),
    BINLOG_TENANT_SERVICE_SET_OBPROXY_PARAMETER_FAILED(Kind.UNEXPECTED),
    BINLOG_TENANT_SERVICE_START_TIMESTAMP_INVALID_UNAVAILABLE(Kind.BAD_REQUEST),
    BINLOG_TENANT_SERVICE_TENANT_ID_NOT_FOUND(Kind.NOT_FOUND),
    BINLOG_TENANT_SERVICE_TENANT_MODE_INVALID(Kind.BAD_REQUEST),
    COMMON_EXPORT_PARAMETER_TEMPLATE_FAILED(Kind.UNEXPECTED),
    /**
     * The only code of kind ILLEGAL_ARGUMENT, and the code defaultOf gives any class that matches
     * none of its three checks.
     */
    COMMON_ILLEGAL_ARGUMENT(Kind.ILLEGAL_ARGUMENT),
    COMMON_ILLEGAL_STATE(Kind.UNEXPECTED),
    COMMON_NOT_FOUND(Kind.NOT_FOUND),
    /**
     * The only code of kind NOT_IMPLEMENTED.
     */
    COMMON_NOT_IMPLEMENTED(Kind.NOT_IMPLEMENTED),
    COMMON_PARSE_PARAMETER_TEMPLATE_FILE_FAILED(Kind.UNEXPECTED),
    COMMON_UNEXPECTED(Kind.UNEXPECTED),
    COMPUTE_HOST_PATH_INVALID(Kind.BAD_REQUEST),
    COMPUTE_VPC_HOSTS_NOT_IN_SPECIFIC_VPC(Kind.BAD_REQUEST),
    COMPUTE_VPC_MODE_NOT_ENABLED(Kind.BAD_REQUEST),
    COMPUTE_VPC_NAME_NOT_VALID(Kind.BAD_REQUEST),
    CONFIGURL_INVALID_PARAMETER(Kind.BAD_REQUEST),
    CONFIGURL_NO_PRIMARY_CLUSTER(Kind.BAD_REQUEST),
    CONFIGURL_OBPROXY_METADB_NOT_ENABLED(Kind.BAD_REQUEST),
    CONFIGURL_OB_CLUSTER_NOT_EXIST(Kind.NOT_FOUND),
    CONFIGURL_ORDINARY_OFFLINE_UNSUPPORTED(Kind.BAD_REQUEST),
    CONFIGURL_ROOT_SERVER_ALREADY_REGISTERED(Kind.BAD_REQUEST),
    CONFIGURL_ROOT_SERVER_INFO_EMPTY(Kind.BAD_REQUEST),
    CONFIGURL_VERSION1_OFFLINE_UNSUPPORTED(Kind.BAD_REQUEST),
    FILE_ARCHITECTURE_NOT_SUPPORT(Kind.BAD_REQUEST),
    FILE_INVALID_EXTENSION(Kind.BAD_REQUEST),
    FILE_META_NOT_FOUND(Kind.NOT_FOUND),
    FILE_PACKAGE_CHECKSUM_MISSING(Kind.BAD_REQUEST),
    FILE_PACKAGE_NAME_INVALID(Kind.BAD_REQUEST),
    FILE_PACKAGE_NOT_EXIST(Kind.NOT_FOUND),
    FILE_PACKAGE_PARSE_FAILED(Kind.UNEXPECTED),
    FILE_PACKAGE_SIGNATURE_INVALID(Kind.BAD_REQUEST),
    FILE_PACKAGE_USING(Kind.BAD_REQUEST),
    FILE_PACKAGE_VERSION_NOT_MATCH(Kind.BAD_REQUEST),
    FILE_SOFTWARE_EXISTS(Kind.BAD_REQUEST),
    FILE_SOFTWARE_PACKAGE_COUNT_EXCEED_LIMIT(Kind.BAD_REQUEST),
    FILE_SOFTWARE_PACKAGE_TOTAL_SIZE_EXCEED_LIMIT(Kind.BAD_REQUEST),
    FILE_SOFTWARE_PACKAGE_TOTAL_SIZE_LIMIT_INVALID(Kind.BAD_REQUEST),
    IAM_RESOURCE_NOT_ACCESSIBLE(Kind.BAD_REQUEST),
    IAM_SSO_DUPLICATED_NAME(Kind.BAD_REQUEST),
    IAM_SSO_TOO_MANY_ENABLED_CONFIG(Kind.BAD_REQUEST),
    /**
     * exception() gives this code a plain UnexpectedException. LBServiceException, which adds the
     * failing object's id, has to be built with its own constructor.
     */
    LB_SERVICE_EXCEPTION(Kind.UNEXPECTED),
    LOG_SERVICE_CLUSTER_NAME_ALREADY_EXISTS(Kind.BAD_REQUEST),
    LOG_SERVICE_CREATE_TOPOLOGY_NOT_SUPPORTED(Kind.BAD_REQUEST),
    LOG_SERVICE_INSTALL_PATH_SUFFIX_INVALID(Kind.BAD_REQUEST),
    LOG_SERVICE_OPS_NOT_ALLOWED(Kind.BAD_REQUEST),
    LOG_SERVICE_PACKAGE_VERSION_NOT_SUPPORTED(Kind.BAD_REQUEST),
    LOG_SERVICE_PARAMETER_TEMPLATE_INVALID_PARAM(Kind.BAD_REQUEST),
    LOG_SERVICE_PARAMETER_TEMPLATE_NAME_ALREADY_EXISTS(Kind.BAD_REQUEST),
    LOG_SERVICE_PARAMETER_TEMPLATE_NOT_FOUND(Kind.NOT_FOUND),
    LOG_SERVICE_PROCESS_EXITED_AFTER_START(Kind.UNEXPECTED),
    LOG_SERVICE_PROCESS_NOT_STARTED(Kind.UNEXPECTED),
    LOG_SERVICE_ROTATE_AK_AFFECTED_OB_CLUSTERS(Kind.BAD_REQUEST),
    LOG_SERVICE_ROTATE_AK_CLUSTER_NOT_RUNNING(Kind.BAD_REQUEST),
    LOG_SERVICE_ROTATE_AK_ENDPOINT_MISMATCH(Kind.BAD_REQUEST),
    LOG_SERVICE_ROTATE_AK_HAS_INACTIVE_SERVER(Kind.BAD_REQUEST),
    LOG_SERVICE_ROTATE_AK_OB_CLUSTER_NOT_RUNNING(Kind.BAD_REQUEST),
    LOG_SERVICE_ROTATE_AK_OB_CLUSTER_SYS_UNAVAILABLE(Kind.BAD_REQUEST),
    LOG_SERVICE_ROTATE_AK_PRECHECK_FAILED(Kind.UNEXPECTED),
    LOG_SERVICE_ROTATE_AK_SAME_AKSK(Kind.BAD_REQUEST),
    LOG_SERVICE_ROTATE_AK_WAIT_TIMEOUT(Kind.UNEXPECTED),
    LOG_SERVICE_SERVER_NOT_IN_CLUSTER(Kind.BAD_REQUEST),
    LOG_SERVICE_SERVER_STATUS_NOT_ALLOWED(Kind.BAD_REQUEST),
    LOG_SERVICE_STILL_ASSOCIATED_WITH_OB_CLUSTER(Kind.BAD_REQUEST),
    LOG_SERVICE_UNSUPPORTED_OPERATION(Kind.BAD_REQUEST),
    LOG_SERVICE_ZONE_NOT_FOUND(Kind.NOT_FOUND),
    MAZ_CURRENT_AZONE_INVALID(Kind.BAD_REQUEST),
    MAZ_HEARTBEAT_EXPIRED_TIME_INVALID(Kind.BAD_REQUEST),
    MAZ_NOT_ENABLED(Kind.BAD_REQUEST),
    MAZ_PARAMETER_NOT_EXISTS(Kind.NOT_FOUND),
    OAS_CLOUD_REQUEST_FAILED(Kind.UNEXPECTED),
    OBPROXY_CLUSTER_NOT_FOUND(Kind.NOT_FOUND),
    OBPROXY_CLUSTER_STATUS_NOT_VALID(Kind.BAD_REQUEST),
    OB_CLUSTER_ID_NOT_FOUND(Kind.NOT_FOUND),
    OB_TENANT_ID_NOT_FOUND(Kind.NOT_FOUND),
    OB_TENANT_NAME_NOT_FOUND(Kind.NOT_FOUND),
    OB_ARBITRATION_SERVICE_NOT_FOUND(Kind.NOT_FOUND),
    OB_CLUSTER_VERSION_NOT_SUPPORTED(Kind.BAD_REQUEST),
    OB_CLUSTER_NO_AVAILABLE_SERVER(Kind.UNEXPECTED),
    OB_DATABASE_NAME_EXISTS(Kind.BAD_REQUEST),
    OB_TENANT_NAME_EXIST(Kind.BAD_REQUEST),
    OB_TENANT_ROLE_ONLY_SUPPORT_PRIMARY(Kind.BAD_REQUEST),
    OB_USER_NAME_NOT_FOUND(Kind.NOT_FOUND),
    REPORT_CENTER_REPORT_NAME_ALREADY_EXISTS(Kind.BAD_REQUEST),
    REPORT_CENTER_REPORT_NOT_FOUND(Kind.NOT_FOUND),
    REPORT_CENTER_REPORT_IS_CREATING(Kind.BAD_REQUEST),
    SLB_MANAGER_NO_OBJECT_FACTORY_FOUND(Kind.BAD_REQUEST),
    STATS_GATHER_TASK_IS_REPEATED(Kind.BAD_REQUEST),
    TASK_CONTEXT_ERROR(Kind.UNEXPECTED);

    /**
     * Package-private so that I18nConfiguration and InternationalizationParser read the same
     * bundle base name as format does.
     */
    static final String BUNDLE = "i18n/messages";

    /** Which exception a code raises. */
    public enum Kind {
        BAD_REQUEST, ILLEGAL_ARGUMENT, NOT_FOUND, UNEXPECTED, NOT_IMPLEMENTED
    }

    /**
     * Fixed for each constant when it is declared; exception() switches on it.
     */
    private final Kind kind;

    ErrorCodes(Kind kind) {
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }

    /** The message key of this code in the i18n bundle. */
    public String getKey() {
        // Example: BINLOG_CLUSTER_ID_NOT_FOUND gives error.binlog.cluster.id.not.found.
        // Locale.ROOT keeps the lowercasing independent of the JVM's default locale, whose
        // language rules (Turkish, for one) could change the letter I.
        return "error." + name().toLowerCase(Locale.ROOT).replace('_', '.');
    }

    /** The exception this code raises, with the given message arguments. */
    public OcpException exception(Object... args) {
        // BAD_REQUEST has no case and takes the default branch, as would a kind added later
        // without a case. The exception is returned, not thrown, so the caller must throw it.
        switch (kind) {
            case NOT_FOUND:
                return new NotFoundException(this, args);
            case UNEXPECTED:
                return new UnexpectedException(this, args);
            case NOT_IMPLEMENTED:
                return new NotImplementedException(this, args);
            case ILLEGAL_ARGUMENT:
                return new IllegalArgumentException(this, args);
            default:
                return new BadRequestException(this, args);
        }
    }

    /** The English message of this code with the arguments filled in. */
    public String format(Object... args) {
        // The OcpException constructors call this overload, so exception messages come from a
        // root-locale lookup, not from the request's locale.
        return format(Locale.ROOT, args);
    }

    public String format(Locale locale, Object... args) {
        String pattern;
        try {
            // A null locale means the root locale. getString throws MissingResourceException both
            // when no bundle file exists and when the key is absent.
            pattern = ResourceBundle.getBundle(BUNDLE, locale == null ? Locale.ROOT : locale).getString(getKey());
        } catch (MissingResourceException e) {
            // The fallback keeps the code readable. COMMON_NOT_FOUND with the arguments ("host",
            // 5) gives COMMON_NOT_FOUND [host, 5], and with no arguments just COMMON_NOT_FOUND.
            return name() + (args == null || args.length == 0 ? "" : " " + Arrays.toString(normalize(args)));
        }
        return fill(pattern, normalize(args));
    }

    /** Formats a bundle pattern; placeholders with no argument are dropped. */
    public static String fill(String pattern, Object[] args) {
        // MessageFormat prints a placeholder whose index has no argument as the literal {n}. It
        // also treats a single quote as the start of quoted text, so an apostrophe in a pattern
        // must be written as two quotes.
        String text = new MessageFormat(pattern, Locale.ROOT).format(args == null ? new Object[0] : args);
        // Removes each leftover {n} together with the whitespace before it, then trims. The
        // pattern Host {0} not found {1}, given only h1, becomes Host h1 not found.
        return text.replaceAll("\\s*\\{\\d+\\}", "").trim();
    }

    /**
     * Returns a new array of the same length and leaves the caller's array untouched; a null array
     * becomes empty. Numbers become strings, so MessageFormat applies no locale grouping: 12345
     * stays 12345 instead of 12,345. null becomes the text null, a Class its simple name and an
     * Object[] its bracketed list. Primitive arrays and all other values pass through unchanged.
     */
    static Object[] normalize(Object[] args) {
        if (args == null) {
            return new Object[0];
        }
        Object[] result = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Class) {
                result[i] = ((Class<?>) arg).getSimpleName();
            } else if (arg instanceof Object[]) {
                result[i] = Arrays.toString((Object[]) arg);
            } else if (arg == null || arg instanceof Number) {
                result[i] = String.valueOf(arg);
            } else {
                result[i] = arg;
            }
        }
        return result;
    }

    /** The code an exception class gets when none is given. */
    public static ErrorCodes defaultOf(Class<? extends OcpException> clazz) {
        if (NotImplementedException.class.isAssignableFrom(clazz)) {
            return COMMON_NOT_IMPLEMENTED;
        }
        if (NotFoundException.class.isAssignableFrom(clazz)) {
            return COMMON_NOT_FOUND;
        }
        if (UnexpectedException.class.isAssignableFrom(clazz)) {
            return COMMON_UNEXPECTED;
        }
        return COMMON_ILLEGAL_ARGUMENT;
    }
}
