/*
 * Maps the short type codes found in API JSON to enum constants. UNKNOWN is the fallback for codes
 * that match nothing.
 */
package com.telvitor.plugin.pandora.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

enum PandoraType {
    TRACK("TR"),
    ALBUM("AL"),
    ARTIST("AR"),
    COMPOSER("CO"),
    STATION("SF"),
    STATION_GENRE("GE"),
    STATION_HYBRID("HS"),
    STATION_THUMBPRINT("TT"),
    UNKNOWN("UNKNOWN");

    private final String typeName;

    PandoraType(String name) {
        typeName = name;
    }

    /**
     * Scans the constants in declaration order. A null or unmatched name returns UNKNOWN. The
     * literal string "UNKNOWN" also matches UNKNOWN.
     */
    @NonNull
    public static PandoraType find(@Nullable String name) {
        for (PandoraType pandoraType : PandoraType.values()) {
            if (TextUtils.equals(name, pandoraType.getTypeName())) {
                return pandoraType;
            }
        }
        return UNKNOWN;
    }

    public String getTypeName() {
        return typeName;
    }
}
