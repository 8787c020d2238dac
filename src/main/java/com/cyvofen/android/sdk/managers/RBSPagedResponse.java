package com.cyvofen.android.sdk.managers;

import java.util.Map;

/**
 * One page of a list: the items, the total count over all pages and the next page's URL.
 */
public class RBSPagedResponse<T> {
    private final T result;
    private final int records;
    private final Map<String, String> links;

    public RBSPagedResponse(T result, int records, Map<String, String> links) {
        this.result = result;
        this.records = records;
        this.links = links;
    }

    public T getResult() {
        return result;
    }

    public int getRecords() {
        return records;
    }

    /**
     * Null on the last page.
     */
    public String getNextPageURL() {
        return links == null ? null : links.get("next");
    }
}
