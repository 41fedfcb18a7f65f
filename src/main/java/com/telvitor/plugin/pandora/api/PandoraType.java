/*
 * Maps the short type codes found in API JSON to enum constants. find compares case-sensitively
 * over the constants in declaration order and falls back to UNKNOWN for null or unmatched input;
 * @Keep shields the enum from code shrinking.
 */
package com.telvitor.plugin.pandora.api;

import android.text.TextUtils;

import androidx.annotation.Keep;

@Keep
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

    PandoraType(final String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public static PandoraType find(final String value) {
        for (final PandoraType type :
                PandoraType.values()) {
            if (TextUtils.equals(value, type.getTypeName())) {
                return type;
            }
        }

        return UNKNOWN;
    }
}
