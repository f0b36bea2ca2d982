/*
 * Looks up PHP plugin messages in the messages.PhpBundle resource bundle and formats them with
 * parameters through CommonBundle. The bundle is held through a soft reference, so it can be
 * reclaimed under memory pressure and is reloaded on the next lookup.
 */
package com.jetbrains.php;

import com.intellij.CommonBundle;
import com.intellij.reference.SoftReference;

import java.lang.ref.Reference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class PhpBundle {
  private static Reference<ResourceBundle> ourBundle;
  @NonNls public static final String PHP_BUNDLE = "messages.PhpBundle";

  @SuppressWarnings({"UnusedDeclaration"})
  public static String message(@NotNull @PropertyKey(resourceBundle = PHP_BUNDLE) String key, @NotNull Object... params) {
    // CommonBundle substitutes params into the pattern found under key.
    return CommonBundle.message(getBundle(), key, params);
  }

  /** The message, looked up each time the text is asked for. */
  public static java.util.function.Supplier<String> messagePointer(@NotNull @PropertyKey(resourceBundle = PHP_BUNDLE) String key, @NotNull Object... params) {
    return () -> message(key, params);
  }

  /**
   * The private constructor leaves only static access.
   */
  private PhpBundle() {
  }

  private static ResourceBundle getBundle() {
    // dereference gives null both before the first load and after the bundle has been collected,
    // and either case reloads it.
    ResourceBundle bundle = SoftReference.dereference(ourBundle);
    if (bundle == null) {
      bundle = ResourceBundle.getBundle(PHP_BUNDLE);
      ourBundle = new java.lang.ref.SoftReference<>(bundle);
    }
    return bundle;
  }
}
