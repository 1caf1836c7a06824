/*
 * Carries the outcome of one operation either as a success flag with data and its DataType, built
 * by of, or as a failed result holding an OperationException, built by ofException. toJson and
 * fromJson round-trip it through a JSON object. On the way back, fromJson looks the DataType up by
 * name in ContingencyRegistry. When no DataType is set, or the stored name is unregistered, the
 * generic Gson codec is used instead, so data comes back as maps, lists and doubles. For example,
 * a data value of 5 with no DataType is written as 5 and read back as the Double 5.0.
 */
package com.veldevel.ocp.selfcure.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldevel.ocp.selfcure.common.utils.ContingencyRegistry;
import com.veldevel.ocp.selfcure.common.utils.JsonUtil;

import lombok.ToString;

/**
 * Outcome of one operation: a success flag and typed data, or the exception that stopped it.
 */
@ToString
public class OperationResult<T> {

    /**
     * Used for data whose type is unset or not registered: generic Gson JSON.
     */
    private static final DataType<Object> JSON_DATA_TYPE = new DataType<Object>() {
        @Override
        public String name() {
            return "json";
        }

        @Override
        public Object fromJson(String json) {
            return JsonUtil.fromJson(json, Object.class);
        }

        @Override
        public String toJson(Object o) {
            return JsonUtil.toJson(o);
        }

        @Override
        public String format(Object data) {
            return JsonUtil.toJson(data);
        }
    };

    /**
     * Set independently of the exception, so of can build a false result that has data and no
     * exception.
     */
    private final boolean success;
    private final T data;
    private final DataType<T> dataType;
    private final OperationException exception;

    private OperationResult(boolean success, T data, DataType<T> dataType, OperationException exception) {
        this.success = success;
        this.data = data;
        this.dataType = dataType;
        this.exception = exception;
    }

    public static <T> OperationResult<T> of(boolean success, T data, DataType<T> dataType) {
        return new OperationResult<>(success, data, dataType, null);
    }

    /**
     * Always unsuccessful, with no data and no DataType, so formatData returns an empty string and
     * toJson writes only success and exception.
     */
    public static <T> OperationResult<T> ofException(OperationException exception) {
        return new OperationResult<>(false, null, null, exception);
    }

    public boolean success() {
        return success;
    }

    public T getData() {
        return data;
    }

    public DataType<T> getDataType() {
        return dataType;
    }

    public boolean hasException() {
        return exception != null;
    }

    public OperationException getException() {
        return exception;
    }

    @SuppressWarnings("unchecked")
    private DataType<T> effectiveDataType() {
        // The cast holds because the generic codec accepts any object.
        return dataType != null ? dataType : (DataType<T>) JSON_DATA_TYPE;
    }

    /**
     * Display text of the data; empty when there is none.
     */
    public String formatData() {
        if (data == null) {
            return "";
        }
        return effectiveDataType().format(data);
    }

    /**
     * {"success", "dataType", "data" (nested JSON), "exception" (its message)}; absent parts are
     * left out.
     */
    public String toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        if (dataType != null) {
            o.addProperty("dataType", dataType.name());
        }
        if (data != null) {
            // The DataType's JSON text is parsed back into a tree so that data nests as JSON
            // rather than as a quoted string; DataType.toJson must therefore return valid JSON.
            o.add("data", JsonUtil.fromJson(effectiveDataType().toJson(data), JsonElement.class));
        }
        if (exception != null) {
            // Only the message is kept, so a result read back by fromJson has an exception with no
            // cause and no stack trace.
            o.addProperty("exception", exception.getMessage());
        }
        return o.toString();
    }

    /**
     * Data is read back with the DataType registered under the stored name, or as generic JSON
     * (maps, lists, doubles) when that name is not registered.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static OperationResult<?> fromJson(String json) {
        JsonObject o = JsonUtil.fromJson(json, JsonObject.class);
        JsonElement exceptionElement = o.get("exception");
        OperationException exception = exceptionElement == null || exceptionElement.isJsonNull()
                ? null : new OperationException(exceptionElement.getAsString());
        JsonElement dataTypeElement = o.get("dataType");
        // An unregistered name yields null here, so the rebuilt result has no DataType and a later
        // toJson leaves out the dataType field.
        DataType dataType = dataTypeElement == null || dataTypeElement.isJsonNull()
                ? null : ContingencyRegistry.getDataType(dataTypeElement.getAsString());
        JsonElement dataElement = o.get("data");
        Object data = null;
        if (dataElement != null && !dataElement.isJsonNull()) {
            data = (dataType != null ? dataType : JSON_DATA_TYPE).fromJson(dataElement.toString());
        }
        return new OperationResult(o.get("success").getAsBoolean(), data, dataType, exception);
    }
}
