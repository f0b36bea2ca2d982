/*
 * Gives the WordPress plugin localized strings from the messages.WordPressBundle resource bundle.
 * message resolves a key and formats it with the given parameters immediately. messagePointer
 * returns a Supplier that does the same lookup only when it is called.
 */
package com.jetbrains.php.wordpress;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public final class WPBundle {
  @NonNls public static final String NOTIFICATION_ID = "WordPress";
  @NonNls private static final String BUNDLE = "messages.WordPressBundle";
  private static final DynamicBundle INSTANCE = new DynamicBundle(WPBundle.class, BUNDLE);

  private WPBundle() {
  }

  public static @NotNull
  @Nls String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }

  public static @NotNull
  Supplier<@Nls String> messagePointer(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getLazyMessage(key, params);
  }
}
