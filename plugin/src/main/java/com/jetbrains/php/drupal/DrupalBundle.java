/*
 * Looks up the plugin's localized messages and holds the shared notification id. The resource
 * bundle is loaded on first use and kept behind a soft reference. Under memory pressure it can be
 * dropped, and it is reloaded on the next lookup.
 */
package com.jetbrains.php.drupal;

import com.intellij.CommonBundle;
import com.intellij.reference.SoftReference;

import java.lang.ref.Reference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class DrupalBundle {

  @NonNls
  public static final String NOTIFICATION_ID = "Drupal";

  public static String message(@NotNull @PropertyKey(resourceBundle = FRAMEWORK_BUNDLE) String key, @NotNull Object... params) {
    //noinspection ConstantConditions
    return CommonBundle.message(getBundle(), key, params);
  }

  private DrupalBundle() {
  }

  private static Reference<ResourceBundle> ourBundle;

  @NonNls private static final String FRAMEWORK_BUNDLE = "messages.DrupalBundle";

  private static ResourceBundle getBundle() {
    // Dereferencing gives null both before the first load and after the collector clears the soft
    // reference, and either case leads to a reload.
    ResourceBundle bundle = SoftReference.dereference(ourBundle);
    if (bundle == null) {
      bundle = ResourceBundle.getBundle(FRAMEWORK_BUNDLE);
      ourBundle = new java.lang.ref.SoftReference<>(bundle);
    }
    return bundle;
  }
}
