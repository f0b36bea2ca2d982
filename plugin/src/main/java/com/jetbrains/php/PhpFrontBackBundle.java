/*
 * Looks up localized messages by key in a resource bundle that is loaded lazily and held only
 * through a soft reference, so memory pressure can drop it and the next lookup reloads it.
 */
package com.jetbrains.php;

import com.intellij.CommonBundle;
import com.intellij.reference.SoftReference;

import java.lang.ref.Reference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages that the PHP language core shares between its parts ("messages.PhpFrontBackBundle"); only static access.
 */
public final class PhpFrontBackBundle {
  @NonNls private static final String BUNDLE = "messages.PhpFrontBackBundle";
  private static Reference<ResourceBundle> ourBundle;

  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, @NotNull Object... params) {
    return CommonBundle.message(getBundle(), key, params);
  }

  private PhpFrontBackBundle() {
  }

  private static ResourceBundle getBundle() {
    // Null both before the first load and after the collector has cleared the reference; either
    // case falls through to a fresh load.
    ResourceBundle bundle = SoftReference.dereference(ourBundle);
    if (bundle == null) {
      bundle = ResourceBundle.getBundle(BUNDLE);
      ourBundle = new java.lang.ref.SoftReference<>(bundle);
    }
    return bundle;
  }
}
