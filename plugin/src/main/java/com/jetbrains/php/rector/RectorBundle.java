/*
 * Resolves localized plugin messages from the messages.RectorBundle resource bundle through one
 * shared DynamicBundle, filling each key's placeholders with the given parameters.
 */
package com.jetbrains.php.rector;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public final class RectorBundle {
  @NonNls public static final String BUNDLE = "messages.RectorBundle";
  private static final DynamicBundle INSTANCE = new DynamicBundle(RectorBundle.class, BUNDLE);

  /**
   * The private constructor leaves only static access to messages.
   */
  private RectorBundle() { }

  @NotNull
  @Nls
  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
