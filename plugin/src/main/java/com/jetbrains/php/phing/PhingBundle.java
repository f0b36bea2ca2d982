/*
 * Looks up user-visible texts by key in the messages.PhingBundle resource bundle, fills in the
 * given parameters, and can also hand the lookup back as a supplier to run later.
 */
package com.jetbrains.php.phing;

import com.intellij.CommonBundle;

import java.util.ResourceBundle;
import java.util.function.Supplier;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public final class PhingBundle {
  @NonNls private static final String BUNDLE = "messages.PhingBundle";

  private PhingBundle() {
  }

  public static @NotNull String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return CommonBundle.message(ResourceBundle.getBundle(BUNDLE), key, params);
  }

  public static @NotNull Supplier<String> messagePointer(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key,
                                                         Object @NotNull ... params) {
    // Runs no lookup until the supplier is called, and runs it again on each call.
    return () -> message(key, params);
  }
}
