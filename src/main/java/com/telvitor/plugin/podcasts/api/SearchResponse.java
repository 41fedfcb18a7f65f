/*
 * Holds a Gson-parsed search reply: the "resultCount" and "results" JSON keys fill the two fields,
 * and only the results list has a getter.
 */
package com.telvitor.plugin.podcasts.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class SearchResponse {

    @Expose
    @SerializedName("resultCount")
    private Integer resultCount;
    @Expose
    @SerializedName("results")
    private List<Result> results = null;

    public List<Result> getResults() {
        return results;
    }
}
