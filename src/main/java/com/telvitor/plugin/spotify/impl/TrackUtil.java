/*
 * Picks a playable version of a track for a user's country and catalogue. It checks the track
 * itself first, then each alternative in order, and returns null when none passes.
 */
package com.telvitor.plugin.spotify.impl;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telvitor.dashlinq.uiplugin.messages.util.StringUtils;
import com.telvitor.plugin.spotify.impl.entity.metadata.Restriction;
import com.telvitor.plugin.spotify.impl.entity.metadata.Track;

import java.util.ArrayList;
import java.util.List;

class TrackUtil {
    static Track getAvailable(@NonNull Track item, @NonNull String userCountry, @NonNull String userCatalogue) {
        if (isAvailable(item, userCountry, userCatalogue)) {
            return item;
        } else if (item.alternative != null && !item.alternative.isEmpty()) {
            for (Track track : item.alternative) {
                if (isAvailable(track, userCountry, userCatalogue)) {
                    return track;
                }
            }
        }
        return null;
    }

    private static boolean isAvailable(@NonNull Track track, @NonNull String userCountry, @NonNull String userCatalogue) {
        boolean isAvailable = false;
        // A track passes if any one restriction passes; an empty restriction list leaves it
        // unavailable.
        for (Restriction restriction : track.restriction) {
            String allowed = restriction.countries_allowed;
            String forbidden = restriction.countries_forbidden;
            List<String> countriesAllowed = new ArrayList<>();
            List<String> countriesForbidden = new ArrayList<>();
            if (!TextUtils.isEmpty(allowed)) {
                countriesAllowed = StringUtils.split(restriction.countries_allowed, 2);
            }
            if (!TextUtils.isEmpty(forbidden)) {
                countriesForbidden = StringUtils.split(restriction.countries_forbidden, 2);
            }
            // True when no allowed string is given or the allowed list contains the country. An
            // empty but non-null allowed string yields an empty list, so the result is false.
            boolean contained = allowed != null && !countriesAllowed.contains(userCountry) ? false : true;
            // Despite its name, this is true when the country is forbidden.
            boolean notContainedForbidden = countriesForbidden.contains(userCountry);
            // A country listed as both allowed and forbidden counts as allowed.
            if (countriesAllowed.contains(userCountry) && countriesForbidden.contains(userCountry)) {
                contained = true;
                notContainedForbidden = false;
            }
            boolean catalogue = restriction.catalogue_str.contains(userCatalogue);
            // Example: allowed is null and the forbidden list holds the user's country, so
            // contained is true and the forbidden flag is true, and this restriction fails.
            if (contained && !notContainedForbidden && catalogue) {
                isAvailable = true;
            } else {
                isAvailable = false;
            }
            if (isAvailable) {
                break;
            }
        }
        return isAvailable;
    }
}
