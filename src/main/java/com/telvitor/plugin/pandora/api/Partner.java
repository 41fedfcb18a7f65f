/*
 * Immutable value holding a partner auth token, a partner id and a time difference, with equality
 * and hashing over all three fields.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
public class Partner {

    private final String partnerAuthToken;
    private final String partnerId;
    private final long timeDifference;

    public Partner(final String partnerAuthToken, final String partnerId,
                   final long timeDifference) {
        this.partnerAuthToken = partnerAuthToken;
        this.partnerId = partnerId;
        this.timeDifference = timeDifference;
    }

    public String getPartnerAuthToken() {
        return partnerAuthToken;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public long getTimeDifference() {
        return timeDifference;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Requires an exact class match, so a subclass instance never equals a Partner.
        if (o == null || Partner.class != o.getClass()) return false;

        final Partner partner = (Partner) o;

        if (timeDifference != partner.timeDifference) {
            return false;
        }
        // Token and id compare null-safely: two nulls count as equal, while null against a value
        // does not.
        if (partnerAuthToken != null ?
                !partnerAuthToken.equals(partner.partnerAuthToken) : partner.partnerAuthToken != null) {
            return false;
        }
        return !(partnerId != null ? !partnerId.equals(partner.partnerId) : partner.partnerId != null);
    }

    @Override
    public int hashCode() {
        int result = partnerAuthToken != null ? partnerAuthToken.hashCode() : 0;
        result = 31 * result + (partnerId != null ? partnerId.hashCode() : 0);
        // Folds the long into an int by XORing its two halves, as Long.hashCode does; for example,
        // a timeDifference of 5 contributes 5.
        result = 31 * result + (int) (timeDifference ^ (timeDifference >>> 32));
        return result;
    }
}
