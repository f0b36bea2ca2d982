/*
 * Looks up Smarty messages by key in the messages.SmartyBundle resource bundle and formats them
 * with CommonBundle. The bundle is held through a soft reference, so the garbage collector may
 * drop it under memory pressure, and getBundle then loads it again.
 */
package com.jetbrains.smarty;

import com.intellij.CommonBundle;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of the Smarty support: parser errors and the names on the colour settings page.
 */
public final class SmartyBundle {
  @NonNls
  private static final String BUNDLE = "messages.SmartyBundle";
  private static Reference<ResourceBundle> ourBundle;

  private SmartyBundle() {
  }

  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, @NotNull Object... params) {
    return CommonBundle.message(getBundle(), key, params);
  }

  private static ResourceBundle getBundle() {
    // Having no reference yet and having a cleared one both lead to a fresh load.
    ResourceBundle bundle = ourBundle != null ? ourBundle.get() : null;
    if (bundle == null) {
      bundle = ResourceBundle.getBundle(BUNDLE);
      ourBundle = new SoftReference<>(bundle);
    }
    return bundle;
  }
}
