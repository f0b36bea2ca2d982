/*
 * Supplies localized messages for the remote SDK plugin from the "messages.PhpRemoteSdkBundle"
 * resource bundle. The loaded bundle is kept only through a soft reference, so the memory can be
 * reclaimed and the bundle is loaded again when next needed.
 */
package com.jetbrains.php.remote;

import com.intellij.CommonBundle;
import com.intellij.reference.SoftReference;

import java.lang.ref.Reference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public class PhpRemoteSdkBundle {

  private static Reference<ResourceBundle> ourBundle;

  @NonNls private static final String FRAMEWORK_BUNDLE = "messages.PhpRemoteSdkBundle";

  public static String message(@NotNull @PropertyKey(resourceBundle = FRAMEWORK_BUNDLE) String key, @NotNull Object... params) {
    return CommonBundle.message(getBundle(), key, params);
  }

  /**
   * Unlike message, this can return null, as its annotation allows.
   */
  @Nullable
  public static String messageOfNull(@NotNull @PropertyKey(resourceBundle = FRAMEWORK_BUNDLE) String key, @NotNull Object... params) {
    return CommonBundle.messageOfNull(getBundle(), key, params);
  }

  private PhpRemoteSdkBundle() {
  }

  /**
   * If the soft reference was never set or has been cleared by the collector, dereference gives
   * null, and the bundle is loaded again and re-cached.
   */
  private static ResourceBundle getBundle() {
    ResourceBundle bundle = SoftReference.dereference(ourBundle);
    if (bundle == null) {
      bundle = ResourceBundle.getBundle(FRAMEWORK_BUNDLE);
      ourBundle = new java.lang.ref.SoftReference<>(bundle);
    }
    return bundle;
  }
}
