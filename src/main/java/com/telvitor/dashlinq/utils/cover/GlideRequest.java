/*
 * Subclasses Glide's RequestBuilder and overrides each option and load method the app chains, only
 * to narrow the return type back to GlideRequest. Each override calls the inherited method and
 * casts its result, so a chain such as load(url).override(w, h).centerCrop() keeps the
 * GlideRequest type from start to end. No method adds behaviour or state of its own. A new chained
 * method needs an override of the same form, or the chain falls back to the plain RequestBuilder
 * type.
 */
package com.telvitor.dashlinq.utils.cover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;

/**
 * RequestBuilder whose builder methods are narrowed to return GlideRequest, so callers keep this
 * type while chaining (written by hand in place of Glide's generated class, with the methods the
 * code chains). GlideRequests.as() creates every instance.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
	/**
	 * Package-private, so only code in this package can create requests.
	 */
	GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
			@NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> disallowHardwareConfig() {
		// The inherited method returns the builder it works on or a clone of it; both keep this
		// runtime class, so the unchecked cast holds.
		return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> format(@NonNull DecodeFormat format) {
		// The decode format sets the bitmap pixel configuration Glide prefers when decoding.
		return (GlideRequest<TranscodeType>) super.format(format);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> override(int size) {
		// One value sets both the target width and the target height in pixels.
		return (GlideRequest<TranscodeType>) super.override(size);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> override(int width, int height) {
		return (GlideRequest<TranscodeType>) super.override(width, height);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> centerCrop() {
		// Scales the image to fill the target size and crops the overflow, keeping the centre.
		return (GlideRequest<TranscodeType>) super.centerCrop();
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
		return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> downsample(@NonNull DownsampleStrategy strategy) {
		// Chooses how a large source is scaled down toward the override size while decoding.
		return (GlideRequest<TranscodeType>) super.downsample(strategy);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
		// A Bitmap transformation: it acts on decoded bitmaps.
		return (GlideRequest<TranscodeType>) super.transform(transformation);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) {
		// With true, the request fails instead of fetching when the resource is not already
		// cached.
		return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(flag);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> skipMemoryCache(boolean skip) {
		// With true, this request neither reads from nor writes to the memory cache; the disk
		// cache still applies.
		return (GlideRequest<TranscodeType>) super.skipMemoryCache(skip);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> placeholder(int resourceId) {
		// Android drawable resource id shown while the load is running.
		return (GlideRequest<TranscodeType>) super.placeholder(resourceId);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> error(int resourceId) {
		// Android drawable resource id shown when the load fails.
		return (GlideRequest<TranscodeType>) super.error(resourceId);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> timeout(int timeoutMs) {
		// Timeout in milliseconds.
		return (GlideRequest<TranscodeType>) super.timeout(timeoutMs);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> apply(@NonNull BaseRequestOptions<?> options) {
		// Merges the given options into this request's options.
		return (GlideRequest<TranscodeType>) super.apply(options);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> listener(@Nullable RequestListener<TranscodeType> listener) {
		// Replaces any listener set before; null removes it.
		return (GlideRequest<TranscodeType>) super.listener(listener);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> load(@Nullable Object model) {
		// Generic load: the model type decides which registered loader handles it.
		return (GlideRequest<TranscodeType>) super.load(model);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> load(@Nullable Bitmap bitmap) {
		// The remaining load overloads only narrow their return type, in the same way as the
		// generic one.
		return (GlideRequest<TranscodeType>) super.load(bitmap);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> load(@Nullable Drawable drawable) {
		return (GlideRequest<TranscodeType>) super.load(drawable);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> load(@Nullable String string) {
		return (GlideRequest<TranscodeType>) super.load(string);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> load(@Nullable Uri uri) {
		return (GlideRequest<TranscodeType>) super.load(uri);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> load(@Nullable File file) {
		return (GlideRequest<TranscodeType>) super.load(file);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> load(@Nullable Integer resourceId) {
		return (GlideRequest<TranscodeType>) super.load(resourceId);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequest<TranscodeType> load(@Nullable byte[] model) {
		return (GlideRequest<TranscodeType>) super.load(model);
	}

	@NonNull
	@CheckResult
	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public GlideRequest<TranscodeType> load(@Nullable URL url) {
		// Deprecated upstream as well; kept so calls with a URL still return GlideRequest.
		return (GlideRequest<TranscodeType>) super.load(url);
	}
}
