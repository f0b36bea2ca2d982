/*
 * Looks up localized messages in the messages.JoomlaBundle resource bundle and fills in their
 * parameters through CommonBundle. The loaded bundle is held only by a soft reference, so it can
 * be reclaimed when memory is low and reloaded on the next lookup.
 */
package com.jetbrains.php.joomla;

import com.intellij.CommonBundle;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class JoomlaBundle {
  @NonNls
  public static final String NOTIFICATION_ID = "Joomla";
  private static Reference<ResourceBundle> ourBundle;

  @NonNls
  private static final String FRAMEWORK_BUNDLE = "messages.JoomlaBundle";

  public static String message(@NotNull @PropertyKey(resourceBundle = FRAMEWORK_BUNDLE) String key, @NotNull Object... params) {
    return CommonBundle.message(getBundle(), key, params);
  }

  private JoomlaBundle() {}

  private static ResourceBundle getBundle() {
    ResourceBundle bundle = null;
    if (ourBundle != null) {
      bundle = ourBundle.get();
    }
    // Reached on the first call and whenever the garbage collector has cleared the soft reference.
    if (bundle == null) {
      bundle = ResourceBundle.getBundle(FRAMEWORK_BUNDLE);
      ourBundle = new SoftReference<>(bundle);
    }
    return bundle;
  }
}
