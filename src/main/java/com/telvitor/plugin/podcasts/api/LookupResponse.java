/*
 * Root Gson model of a lookup response: a count plus a list of LookupEntry results.
 * lookupReleaseTimes and loadEpisodes check the count before reading results.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class LookupResponse {

    @Expose
    @SerializedName("resultCount")
    private Integer resultCount;
    @Expose
    @SerializedName("results")
    private List<LookupEntry> results = null;

    /**
     * Callers compare this with zero and throw "not found" when it is not positive.
     */
    public Integer getResultCount() {
        return resultCount;
    }

    public List<LookupEntry> getResults() {
        return results;
    }
}
