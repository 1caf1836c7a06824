package com.veldevel.ocp.selfcure.common;

/**
 * JSON form and display text of an operation's result data. name() identifies the type in a
 * stored OperationResult.
 */
public interface DataType<T> {

    String name();

    T fromJson(String json);

    String toJson(T o);

    String format(T data);
}
