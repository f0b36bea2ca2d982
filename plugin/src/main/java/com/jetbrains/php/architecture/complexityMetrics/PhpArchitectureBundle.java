/*
 * Formats the complexity metrics messages from one resource bundle, held by a soft reference so
 * memory pressure can free it and the next lookup reloads it.
 */
package com.jetbrains.php.architecture.complexityMetrics;

import com.intellij.CommonBundle;
import com.intellij.reference.SoftReference;

import java.lang.ref.Reference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Lazily loads and caches the complexity metrics message bundle; all lookups go through message().
 */
public class PhpArchitectureBundle {

  @NonNls
  private static final String FRAMEWORK_BUNDLE = "messages.PhpArchitectureBundle";

  /**
   * Null until the first lookup; the collector may clear it at any time, so read it only via
   * getBundle.
   */
  private static Reference<ResourceBundle> ourBundle;

  public static String message(@NotNull @PropertyKey(resourceBundle = FRAMEWORK_BUNDLE) String key, @NotNull Object... params) {
    return CommonBundle.message(getBundle(), key, params);
  }

  private PhpArchitectureBundle() {
  }

  private static ResourceBundle getBundle() {
    // Null before the first load or after clearing; both cases reload below.
    ResourceBundle bundle = SoftReference.dereference(ourBundle);
    if (bundle == null) {
      bundle = ResourceBundle.getBundle(FRAMEWORK_BUNDLE);
      ourBundle = new java.lang.ref.SoftReference<ResourceBundle>(bundle);
    }
    return bundle;
  }
}
