// Stand-in for the Play in-app billing (v3) helper's Purchase; the billing service is not part of this build.
package com.telvitor.dashlinq.inapps;

public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "Purchase: " + mSku;
    }
}
