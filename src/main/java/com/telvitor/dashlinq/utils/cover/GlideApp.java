/*
 * Static entry points that return Glide's request manager for a Context or a View, typed as
 * GlideRequests so chained calls keep the narrowed request types.
 */
package com.telvitor.dashlinq.utils.cover;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point for requests built as GlideRequests (written by hand in place of Glide's generated
 * class). The request managers are GlideRequests because com.bumptech.glide.GeneratedAppGlideModuleImpl
 * builds them through its factory.
 */
public final class GlideApp {
    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        // The cast throws ClassCastException if the manager Glide returns is not a GlideRequests.
        return (GlideRequests) Glide.with(context);
    }

    @NonNull
    public static GlideRequests with(@NonNull View view) {
        return (GlideRequests) Glide.with(view);
    }
}
