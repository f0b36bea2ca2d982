// Stand-in for the IDE platform's CommonBundle: formats a message from a resource bundle.
package com.intellij;

import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class CommonBundle {
  public static @NotNull String message(@NotNull ResourceBundle bundle, @NotNull String key, Object @NotNull ... params) {
    String value = bundle.getString(key);
    return params.length > 0 ? MessageFormat.format(value, params) : value;
  }

  // Null when the bundle has no such key.
  public static String messageOfNull(@NotNull ResourceBundle bundle, @NotNull String key, Object @NotNull ... params) {
    return bundle.containsKey(key) ? message(bundle, key, params) : null;
  }

  public static @NotNull String getCancelButtonText() {
    return "Cancel";
  }

  public static @NotNull String getCloseButtonText() {
    return "Close";
  }

  public static @NotNull String getWarningTitle() {
    return "Warning";
  }

  public static @NotNull String getErrorTitle() {
    return "Error";
  }
}
