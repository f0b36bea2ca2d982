package com.jetbrains.php.debug.validation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The validation script's answer could not be read: a short message plus an optional HTML
 * description of what may have caused it.
 */
public class PhpWebServerValidationException extends Exception {
  private final String myDescription;

  public PhpWebServerValidationException(@NotNull String shortMessage, @Nullable String description) {
    super(shortMessage);
    myDescription = description;
  }

  public @NotNull String getShortMessage() {
    return getMessage();
  }

  public @Nullable String getDescription() {
    return myDescription;
  }
}
