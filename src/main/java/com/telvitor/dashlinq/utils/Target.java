package com.telvitor.dashlinq.utils;

import android.graphics.Bitmap;

import com.telvitor.db.CategoryItem;

import java.io.File;

/**
 * Receiver for image loads of a CategoryItem. Every callback does nothing unless overridden.
 */
public abstract class Target {

  /**
   * Hashing is left to subclasses. equals is not overridden, so hashed collections still match by
   * identity.
   */
  @Override
  public int hashCode() {
    return customHashCode();
  }

  /* Whether the loading task for the given item is outdated. */
  public boolean isOutdatedTask(final CategoryItem item) {
    return false;
  }

  /**
   * Callback when an image has been successfully loaded.
   **/

  public void onBitmapLoaded(final CategoryItem item, final Bitmap bitmap) {

  }

  /**
   * Callback indicating the image could not be successfully loaded.
   */
  public void onError(final CategoryItem item) {

  }

  public void onFileCacheCreated(final CategoryItem item, final File cacheFile) {

  }

  public abstract int customHashCode();

}
