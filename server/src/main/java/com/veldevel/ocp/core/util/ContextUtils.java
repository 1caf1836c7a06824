package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads task context entries. Inside a branch of a split step, the id getters and the
 * {@code getContextParallel*} getters give the element at the branch's index of the plural list
 * (the list the branch was split on, or any sibling list built in the same order, e.g.
 * BINLOG_SERVER_IDS beside HOST_IDS).
 */
public final class ContextUtils {

    private ContextUtils() {
    }

    public static String getContextValue(Context context, ContextKey key) {
        return context.get(key);
    }

    public static Long getContextLongValue(Context context, ContextKey key) {
        return context.getLong(key);
    }

    public static List<String> getContextList(Context context, ContextKey key) {
        return context.getList(key);
    }

    public static List<Long> getContextLongList(Context context, ContextKey key) {
        return context.getLongList(key);
    }

    /**
     * The single id as a one-element list when it is set, else the list.
     */
    public static List<Long> getContextLongList(Context context, ContextKey singleKey, ContextKey listKey) {
        Long single = context.getLong(singleKey);
        return single != null ? new ArrayList<>(List.of(single)) : context.getLongList(listKey);
    }

    public static String getContextParallelValue(Context context, ContextKey key) {
        return context.getParallelValue(key);
    }

    public static Long getContextParallelLongValue(Context context, ContextKey key) {
        String value = context.getParallelValue(key);
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }

    public static Long getHostId(Context context) {
        return getId(context, ContextKey.HOST_ID, ContextKey.HOST_IDS);
    }

    public static Long getBinlogServerId(Context context) {
        return getId(context, ContextKey.BINLOG_SERVER_ID, ContextKey.BINLOG_SERVER_IDS);
    }

    public static Long getTenantId(Context context) {
        return getId(context, ContextKey.TENANT_ID, ContextKey.TENANT_IDS);
    }

    public static Long getObClusterId(Context context) {
        return getId(context, null, ContextKey.OB_CLUSTER_IDS);
    }

    /**
     * True while the context is handed to a rollback.
     */
    public static boolean isRollback(Context context) {
        return context.isRollback();
    }

    /**
     * In a branch: the element of the list the branch was split on when that list is the plural
     * one (also under a prefixed key such as "7.c1.z1.host_ids"), else the element of the plural
     * list at the branch index. Outside a branch, or with no such element: the singular value.
     */
    private static Long getId(Context context, ContextKey singular, ContextKey plural) {
        String splitKey = context.getParallelKey();
        if (splitKey != null) {
            String value = splitKey.equals(plural.getValue()) || splitKey.endsWith("." + plural.getValue())
                    ? context.getParallelValue(splitKey)
                    : context.getParallelValue(plural);
            if (value != null && !value.isEmpty()) {
                return Long.valueOf(value);
            }
        }
        return singular == null ? null : context.getLong(singular);
    }
}
