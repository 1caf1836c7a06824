/*
 * One page of search output: the items found, a total count and the SearchPosition after the last
 * item, fixed at construction and read through getters.
 */
package com.veldevel.ocp.analyze.service.common;

import java.util.Collections;
import java.util.List;

public class SearchResult<T> {

    /**
     * Every call to empty() returns this one instance. The unchecked cast there holds for any T
     * because the content list is empty and cannot be added to.
     */
    private static final SearchResult<?> EMPTY = new SearchResult<>(Collections.emptyList(), 0, null);

    private final List<T> content;
    private final SearchPosition endPosition;
    private final long total;

    public SearchResult(List<T> content, long total, SearchPosition endPosition) {
        this.content = content;
        this.total = total;
        this.endPosition = endPosition;
    }

    public List<T> getContent() {
        return content;
    }

    public SearchPosition getEndPosition() {
        return endPosition;
    }

    public long getTotal() {
        return total;
    }

    @SuppressWarnings("unchecked")
    public static <T> SearchResult<T> empty() {
        return (SearchResult<T>) EMPTY;
    }

    @Override
    public String toString() {
        return "SearchResult{"
            + "content=" + content
            + ", endPosition=" + endPosition
            + '}';
    }

}
