/*
 * Looks up message texts in a resource bundle by key and fills their placeholders with
 * MessageFormat when arguments are given.
 */
package com.intellij.database;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Texts of the database tools, from messages/DatabaseMessages.properties.
 */
public final class DatabaseMessages {
  private static final String BUNDLE = "messages.DatabaseMessages";

  private DatabaseMessages() {
  }

  @NotNull
  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object... params) {
    // An unknown key makes getString throw MissingResourceException.
    String pattern = ResourceBundle.getBundle(BUNDLE).getString(key);
    // Without arguments the pattern is returned as it is, so a single quote stays literal instead
    // of being read as a MessageFormat escape.
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
