/*
 * Resolves localized workshop strings by key, formatting any parameters through CommonBundle.
 */
package com.jetbrains.php.workshop;

import com.intellij.CommonBundle;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class PhpStormWorkshopBundle {
  @NonNls
  private static final String FRAMEWORK_BUNDLE = "messages.PhpStormWorkshopBundle";
  private static Reference<ResourceBundle> ourBundle;

  public static String message(@NotNull @PropertyKey(resourceBundle = FRAMEWORK_BUNDLE) String key, @NotNull Object... params) {
    return CommonBundle.message(getBundle(), key, params);
  }

  private PhpStormWorkshopBundle() {
  }

  /**
   * The bundle is held through a soft reference, so the garbage collector may drop it; a first
   * call or a cleared reference loads it again and caches the new instance.
   */
  private static ResourceBundle getBundle() {
    ResourceBundle bundle = null;
    if (ourBundle != null) {
      bundle = ourBundle.get();
    }
    if (bundle == null) {
      bundle = ResourceBundle.getBundle(FRAMEWORK_BUNDLE);
      ourBundle = new SoftReference<ResourceBundle>(bundle);
    }
    return bundle;
  }
}
