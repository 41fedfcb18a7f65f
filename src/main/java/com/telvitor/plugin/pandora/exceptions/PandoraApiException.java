/*
 * Wraps an API failure as an IOException subtype and resolves the numeric code to an ApiError at
 * construction. For every listed code, the message comes from that constant's string resource.
 */
package com.telvitor.plugin.pandora.exceptions;

import com.telvitor.dashlinq.App;

public class PandoraApiException extends PandoraException {

    private final ApiError mApiError;

    public PandoraApiException(String detailMessage, int error) {
        super(detailMessage);
        mApiError = fromCode(error);
    }

    public ApiError getApiError() {
        return mApiError;
    }

    public int getMessageRes() {
        return mApiError.getMessageRes();
    }

    public boolean isShowUser() {
        return mApiError.isShowUser();
    }

    /**
     * Unknown codes resolve to Connection (-1), so they keep the raw detail message. For example,
     * code 9999 returns detailMessage, while code 1012 returns the localized invalid-password
     * text.
     */
    @Override
    public String getMessage() {
        if (getApiError().getCode() != -1) {
            return App.get().getString(getApiError().getMessageRes());
        }
        return super.getMessage();
    }

    /**
     * Linear scan over all constants in which the first exact code match wins. No match falls back
     * to Connection rather than throwing.
     */
    private static ApiError fromCode(final int error) {
        for (ApiError apiError : ApiError.values()) {
            if (apiError.getCode() == error) {
                return apiError;
            }
        }
        return ApiError.Connection;
    }
}
