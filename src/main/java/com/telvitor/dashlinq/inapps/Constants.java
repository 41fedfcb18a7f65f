/*
 * Shared in-app billing values: the key passed to IabHelper, the product id that unlocks premium,
 * and the request code for the purchase activity result.
 */
package com.telvitor.dashlinq.inapps;

public class Constants {
    public static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    public static final String premium = "premium_features";

    public static final int BUY_REQUEST = 11010;
}
