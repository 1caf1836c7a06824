/*
 * A list used as a paging cursor: SearchResult returns it as the end position, and the query
 * classes take it as a start position. Every list operation is passed on to the inner items list.
 */
package com.veldevel.ocp.analyze.service.common;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchPosition extends AbstractList<Object> {
    private List<Object> items;

    /**
     * Backed by Arrays.asList, so this form holds exactly two elements, timestamp then logicId;
     * set can replace them, but add and remove throw UnsupportedOperationException.
     */
    public SearchPosition(long timestamp, String logicId) {
        items = Arrays.asList(timestamp, logicId);
    }

    public SearchPosition() {
        items = new ArrayList<>();
    }

    @Override
    public Object get(int index) {
        return items.get(index);
    }

    @Override
    public void add(int index, Object element) {
        items.add(index, element);
    }

    @Override
    public Object set(int index, Object element) {
        return items.set(index, element);
    }

    @Override
    public Object remove(int index) {
        return items.remove(index);
    }

    @Override
    public int size() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public String toString() {
        return "SearchPosition" + items;
    }
}
