/*
 * Cuts one page out of a list held in memory, with the offset and the end clamped to the list
 * size, so a page past the end comes back empty instead of failing. Example: 25 items, page size
 * 10 and offset 20 give items 20 to 24 with a total of 25.
 */
package com.veldevel.ocp.core.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

public final class PageableUtils {

    private PageableUtils() {}

    /** The page of an in-memory list; an unpaged request gives the whole list. */
    public static <T> Page<T> buildPage(List<T> all, Pageable pageable) {
        List<T> list = all == null ? new ArrayList<>() : all;
        if (pageable == null || pageable.isUnpaged()) {
            return new PageImpl<>(list);
        }
        int from = (int) Math.min(pageable.getOffset(), list.size());
        int to = Math.min(from + pageable.getPageSize(), list.size());
        // The sublist is copied into a new ArrayList, so the page does not follow later changes to
        // the source list.
        return new PageImpl<>(new ArrayList<>(list.subList(from, to)), pageable, list.size());
    }
}
