/*
 * Static factories for the three success envelopes; iterable copies any Iterable into a new list,
 * so a null argument yields empty contents and later changes to the source do not show.
 */
package com.veldevel.ocp.core.response;

import java.util.ArrayList;
import java.util.List;

public final class ResponseBuilder {

    private ResponseBuilder() {}

    public static <T> SuccessResponse<T> single(T data) {
        return new SuccessResponse<>(data);
    }

    public static <T> IterableResponse<T> iterable(Iterable<T> data) {
        List<T> list = new ArrayList<>();
        if (data != null) {
            data.forEach(list::add);
        }
        return new IterableResponse<>(list);
    }

    public static NoDataResponse noData() {
        return new NoDataResponse();
    }
}
