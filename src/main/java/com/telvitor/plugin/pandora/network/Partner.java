/*
 * Immutable holder for a partner auth token, partner id and time difference, with equality and
 * hashing based on all three values.
 */
package com.telvitor.plugin.pandora.network;

public class Partner {
    private final String partnerAuthToken;
    private final String partnerId;
    private final long timeDifference;

    public Partner(final String partnerAuthToken, final String partnerId, final long timeDifference) {
        this.partnerAuthToken = partnerAuthToken;
        this.partnerId = partnerId;
        this.timeDifference = timeDifference;
    }

    /**
     * Compares the time difference first, then both strings null-safely. The getClass check means
     * a subclass instance never equals a Partner.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Partner partner = (Partner) o;

        if (timeDifference != partner.timeDifference) {
            return false;
        }
        if (partnerAuthToken != null ? !partnerAuthToken.equals(partner.partnerAuthToken) : partner.partnerAuthToken != null) {
            return false;
        }
        return partnerId != null ? partnerId.equals(partner.partnerId) : partner.partnerId == null;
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
    public int hashCode() {
        // A null string contributes 0, which matches equals treating two nulls as equal.
        int result = partnerAuthToken != null ? partnerAuthToken.hashCode() : 0;
        result = 31 * result + (partnerId != null ? partnerId.hashCode() : 0);
        // Folds the 64-bit difference into an int by XOR of its high and low halves, the same
        // result as Long.hashCode.
        result = 31 * result + (int) (timeDifference ^ (timeDifference >>> 32));
        return result;
    }
}
