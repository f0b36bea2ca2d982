/*
 * Looks up localized Behat messages from the messages.BehatBundle resource bundle. The loaded
 * bundle is held through a soft reference, so it can be reclaimed under memory pressure and
 * reloaded on demand.
 */
package com.jetbrains.php.behat;

import com.intellij.CommonBundle;
import com.intellij.reference.SoftReference;

import java.lang.ref.Reference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class BehatBundle {

  private static Reference<ResourceBundle> ourBundle;

  @NonNls
  private static final String FRAMEWORK_BUNDLE = "messages.BehatBundle";

  private BehatBundle() {
  }

  public static String message(@NotNull @PropertyKey(resourceBundle = FRAMEWORK_BUNDLE) String key, @NotNull Object... params) {
    // CommonBundle resolves the key in the bundle and formats params into the message.
    return CommonBundle.message(getBundle(), key, params);
  }

  private static ResourceBundle getBundle() {
    ResourceBundle bundle = SoftReference.dereference(ourBundle);
    // A bundle that was never loaded, or was cleared by the collector, is loaded again and
    // re-wrapped.
    if (bundle == null) {
      bundle = ResourceBundle.getBundle(FRAMEWORK_BUNDLE);
      ourBundle = new java.lang.ref.SoftReference<ResourceBundle>(bundle);
    }
    return bundle;
  }
}
