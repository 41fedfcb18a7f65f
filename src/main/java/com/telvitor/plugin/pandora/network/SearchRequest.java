/*
 * Carries the search text for an authorized search, with near matches and genre stations requested
 * unless a caller clears them.
 */
package com.telvitor.plugin.pandora.network;

class SearchRequest extends BaseAuthorizedRequest {
    String searchText;
    boolean includeNearMatches = true;
    boolean includeGenreStations = true;

    /**
     * Takes the token before the time, the reverse of the base constructor's order.
     */
    SearchRequest(String authToken, long time, String searchText) {
        super(time, authToken);
        this.searchText = searchText;
    }
}
