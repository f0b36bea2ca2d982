/*
 * Looks up message texts by key in one resource bundle, which it loads on first use and keeps only
 * through a soft reference.
 */
package com.jetbrains.php.index;

import com.intellij.CommonBundle;
import com.intellij.reference.SoftReference;

import java.lang.ref.Reference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of the shared indexes for PHP packages ("messages.PhpSharedIndexesBundle"); only static access.
 */
public final class PhpSharedIndexesBundle {
  @NonNls private static final String BUNDLE = "messages.PhpSharedIndexesBundle";
  private static Reference<ResourceBundle> ourBundle;

  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, @NotNull Object... params) {
    // The params fill the placeholders of the message pattern.
    return CommonBundle.message(getBundle(), key, params);
  }

  private PhpSharedIndexesBundle() {
  }

  private static ResourceBundle getBundle() {
    // This is null on the first call, or once memory pressure has cleared the reference; the
    // bundle is then loaded again and cached anew.
    ResourceBundle bundle = SoftReference.dereference(ourBundle);
    if (bundle == null) {
      bundle = ResourceBundle.getBundle(BUNDLE);
      ourBundle = new java.lang.ref.SoftReference<>(bundle);
    }
    return bundle;
  }
}
