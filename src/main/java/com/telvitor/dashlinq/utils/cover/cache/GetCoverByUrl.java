/*
 * Downloads an image from a URL and decodes it into a bitmap scaled to fit a requested size.
 * getCover strips one leading slash, resolves redirects by hand through getFinalRedirectedUrl,
 * then opens a second connection to the resolved address and decodes its stream, logging failures
 * and returning null. The URL is the only state; setUrlString can replace it, and it alone decides
 * equals and hashCode.
 */
package com.telvitor.dashlinq.utils.cover.cache;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvitor.utils.Logger;
import com.telvitor.utils.ScalingUtils;
import com.telvitor.utils.Size;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

class GetCoverByUrl {
    public static final String TAG = "GetCoverByUrl";

    @Nullable private String mUrlString = null;

    GetCoverByUrl() {}

    GetCoverByUrl(@NonNull String url){
        mUrlString = url;
    }

    /**
     * Follows 3xx responses one hop per loop pass and returns the last URL reached; if a request
     * throws, it returns the URL reached so far, which is the input itself when the first request
     * fails.
     */
    private static String getFinalRedirectedUrl(String urlString) {
        HttpURLConnection con = null;
        String finalUrlString = urlString;
        Set<String> visitedUrls = new HashSet<>();

        try {
            while (true) {
                // The visited set ends redirect loops: with A redirecting to B and B back to A, A
                // cannot be added a second time, so the loop breaks and returns A.
                if (!visitedUrls.add(finalUrlString)) {
                    break;
                }
                URL url = new URL(finalUrlString);
                con = (HttpURLConnection) url.openConnection();
                con.setInstanceFollowRedirects(false);
                con.setUseCaches(false);
                con.setRequestMethod("GET");

                con.connect();
                int resCode = con.getResponseCode();

                if (resCode >= 300 && resCode < 400) {
                    String kLocationHeaderField = "Location";
                    String locationURLStr = con.getHeaderField(kLocationHeaderField);

                    if (locationURLStr != null) {
                        finalUrlString = new URL(url, locationURLStr).toString();
                        resCode = con.getResponseCode();
                        if (resCode == HttpURLConnection.HTTP_OK) {
                            break;
                        }
                        continue;
                    }
                }
                // Any other status, or a redirect without a Location header, stops at the current
                // URL.
                break;
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            if (con != null)
                con.disconnect();
        }

        return finalUrlString;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GetCoverByUrl that = (GetCoverByUrl) o;

        // Comparison requires the exact same class, so a subclass instance never equals a plain
        // one; two null URLs count as equal.
        return mUrlString != null ? mUrlString.equals(that.mUrlString) : that.mUrlString == null;

    }

    @Nullable
    public Bitmap getCover(Size size) {
        if(TextUtils.isEmpty(mUrlString))
            return null;

        Bitmap bitmap = null;
        HttpURLConnection urlConnection = null;

        try {

            // The field itself is changed here, so equals and hashCode give different results
            // after the first call on a URL that began with a slash.
            if (mUrlString.startsWith("/"))
                mUrlString = mUrlString.substring(1);

            URL finalUrl = new URL(getFinalRedirectedUrl(mUrlString));
            urlConnection = (HttpURLConnection) finalUrl.openConnection();
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.connect();

            // A null size throws NullPointerException, which is caught along with IOException and
            // OutOfMemoryError, so the method returns null instead of propagating it.
            bitmap = ScalingUtils.decodeSampledBitmapFromResourceMemOpt(urlConnection.getInputStream(), size.getWidth(), size.getHeight(), ScalingUtils.ScalingLogic.FIT);

            if(bitmap == null)
                Logger.w(TAG, "[Cover not found] " + toString());

        } catch (IOException | OutOfMemoryError | NullPointerException e) {
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return bitmap;
    }

    @Override
    public int hashCode() {
        return mUrlString != null ? mUrlString.hashCode() : 0;
    }

    void setUrlString(@Nullable String urlString) {
        this.mUrlString = urlString;
    }

    @Override
    public String toString() {
        return "GetCoverByUrl{" +
                "url='" + mUrlString + '\'' +
                '}';
    }
}
