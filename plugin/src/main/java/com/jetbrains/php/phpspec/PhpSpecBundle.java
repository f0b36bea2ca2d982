/*
 * Resolves localized PhpSpec plugin messages by key from the messages.PhpSpecBundle resource
 * bundle and formats them with CommonBundle, loading the bundle lazily on first use.
 */
package com.jetbrains.php.phpspec;

import com.intellij.CommonBundle;
import com.intellij.reference.SoftReference;

import java.lang.ref.Reference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class PhpSpecBundle {
  private static Reference<ResourceBundle> ourBundle;

  @NonNls
  private static final String FRAMEWORK_BUNDLE = "messages.PhpSpecBundle";

  public static String message(@NotNull @PropertyKey(resourceBundle = FRAMEWORK_BUNDLE) String key, @NotNull Object... params) {
    return CommonBundle.message(getBundle(), key, params);
  }

  private PhpSpecBundle() {
  }

  private static ResourceBundle getBundle() {
    // The bundle is cached behind a soft reference so it can be reclaimed under memory pressure;
    // once the reference is cleared, the bundle is loaded again and cached anew.
    ResourceBundle bundle = SoftReference.dereference(ourBundle);
    if (bundle == null) {
      bundle = ResourceBundle.getBundle(FRAMEWORK_BUNDLE);
      ourBundle = new java.lang.ref.SoftReference<>(bundle);
    }
    return bundle;
  }
}
