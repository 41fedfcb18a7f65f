/*
 * Holds a single CoverGlideModule and forwards Glide's configuration calls to it. applyOptions and
 * registerComponents delegate directly, and manifest parsing follows the module's own setting. No
 * module classes are excluded, and each request-manager factory is created fresh.
 */
package com.bumptech.glide;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.telvitor.dashlinq.utils.cover.CoverGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Written by hand in place of the class Glide's annotation processor generates for the
 * {@code @GlideModule} CoverGlideModule. Glide loads it by this name, runs the module's options
 * and components through it and builds GlideRequests through GeneratedRequestManagerFactory.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  /**
   * Created once in the constructor and used for every delegated call afterwards.
   */
  private final CoverGlideModule appGlideModule;

  public GeneratedAppGlideModuleImpl(Context context) {
    appGlideModule = new CoverGlideModule();
    // The debug message is only built when the Glide tag is loggable at DEBUG level.
    if (Log.isLoggable("Glide", Log.DEBUG)) {
      Log.d("Glide", "Discovered AppGlideModule from annotation: " + CoverGlideModule.class.getName());
    }
  }

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide,
      @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  @NonNull
  public Set<Class<?>> getExcludedModuleClasses() {
    // An empty set, so no manifest-declared module is filtered out by this class.
    return Collections.emptySet();
  }

  @Override
  @NonNull
  GeneratedRequestManagerFactory getRequestManagerFactory() {
    // A new factory on every call; it has no fields, so separate instances behave identically.
    return new GeneratedRequestManagerFactory();
  }
}
