/*
 * Builds every Glide request manager as a GlideRequests from the four arguments Glide supplies, so
 * any RequestManager created through it can safely be treated as GlideRequests.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.telvitor.dashlinq.utils.cover.GlideRequests;

/**
 * Written by hand in place of the class Glide's annotation processor generates: every request
 * manager is a GlideRequests, which GlideApp.with() casts to.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
  @Override
  @NonNull
  public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
      @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
    // A new instance on every call; this factory keeps nothing between calls.
    return new GlideRequests(glide, lifecycle, treeNode, context);
  }
}
