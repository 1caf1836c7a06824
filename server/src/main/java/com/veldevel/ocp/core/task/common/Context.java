package com.veldevel.ocp.core.task.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Values a flow's subtasks share. Values are kept as strings and lists of strings; a key may be
 * given as a {@link ContextKey} or as its string value. A subtask gets a view of the flow's
 * context: writes go to the shared entries, so later subtasks and other branches see them, while
 * the view keeps its own subtask instance name, branch (split key and index) and rollback flag.
 */
public class Context {

    private final Map<String, String> values;
    private final Map<String, List<String>> lists;

    private String parallelKey;
    private int parallelIndex = -1;
    private String subtaskInstanceName;
    private boolean rollback;

    public Context() {
        this(new ConcurrentHashMap<>(), new ConcurrentHashMap<>());
    }

    private Context(Map<String, String> values, Map<String, List<String>> lists) {
        this.values = values;
        this.lists = lists;
    }

    public String get(ContextKey key) {
        return get(key.getValue());
    }

    public String get(String key) {
        if (subtaskInstanceName != null && ContextKey.SUB_TASK_INSTANCE_NAME.getValue().equals(key)) {
            return subtaskInstanceName;
        }
        return values.get(key);
    }

    public Long getLong(ContextKey key) {
        return getLong(key.getValue());
    }

    public Long getLong(String key) {
        String value = get(key);
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }

    public Boolean getBoolean(ContextKey key) {
        return getBoolean(key.getValue());
    }

    public Boolean getBoolean(String key) {
        String value = get(key);
        return value == null ? null : Boolean.valueOf(value);
    }

    public Context put(ContextKey key, Object value) {
        return put(key.getValue(), value);
    }

    public Context put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, String.valueOf(value));
        }
        return this;
    }

    public List<String> getList(ContextKey key) {
        return getList(key.getValue());
    }

    public List<String> getList(String key) {
        List<String> list = lists.get(key);
        return list == null ? null : new ArrayList<>(list);
    }

    public List<Long> getLongList(ContextKey key) {
        return getLongList(key.getValue());
    }

    public List<Long> getLongList(String key) {
        List<String> list = lists.get(key);
        return list == null ? null : list.stream().map(s -> s == null ? null : Long.valueOf(s))
                .collect(Collectors.toList());
    }

    public Context putList(ContextKey key, List<String> list) {
        return putList(key.getValue(), list);
    }

    public Context putList(String key, List<String> list) {
        if (list == null) {
            lists.remove(key);
        } else {
            lists.put(key, Collections.unmodifiableList(new ArrayList<>(list)));
        }
        return this;
    }

    public Context putLongList(ContextKey key, List<Long> list) {
        return putLongList(key.getValue(), list);
    }

    public Context putLongList(String key, List<Long> list) {
        return putList(key, list == null ? null
                : list.stream().map(v -> v == null ? null : String.valueOf(v)).collect(Collectors.toList()));
    }

    /**
     * The element of the list under {@code key} at this branch's index, or null outside a branch
     * or past the list's end.
     */
    public String getParallelValue(ContextKey key) {
        return getParallelValue(key.getValue());
    }

    public String getParallelValue(String key) {
        List<String> list = lists.get(key);
        if (parallelIndex < 0 || list == null || parallelIndex >= list.size()) {
            return null;
        }
        return list.get(parallelIndex);
    }

    /** The key this branch was split on, null outside a branch. */
    public String getParallelKey() {
        return parallelKey;
    }

    /** This branch's index, -1 outside a branch. */
    public int getParallelIndex() {
        return parallelIndex;
    }

    public boolean isRollback() {
        return rollback;
    }

    /**
     * A view on the same entries for one subtask run: its instance name, its branch (null key for
     * none) and whether it is a rollback.
     */
    public Context view(String subtaskInstanceName, String parallelKey, int parallelIndex, boolean rollback) {
        Context view = new Context(values, lists);
        view.subtaskInstanceName = subtaskInstanceName;
        view.parallelKey = parallelKey;
        view.parallelIndex = parallelKey == null ? -1 : parallelIndex;
        view.rollback = rollback;
        return view;
    }

    /** All entries: string values and lists, e.g. for storing. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(values);
        map.putAll(lists);
        return map;
    }

    @Override
    public String toString() {
        return Objects.toString(toMap());
    }
}
