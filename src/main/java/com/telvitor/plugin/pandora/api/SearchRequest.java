/*
 * Search request body; both include flags start as true and the constructor leaves them unchanged.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class SearchRequest extends BaseAuthorizedRequest {

    String searchText;
    boolean includeNearMatches = true;
    boolean includeGenreStations = true;

    /**
     * Takes the token before the server time and swaps them for the superclass constructor.
     */
    SearchRequest(final String authToken, final long serverTime, final String searchText) {
        super(serverTime, authToken);
        this.searchText = searchText;
    }
}
