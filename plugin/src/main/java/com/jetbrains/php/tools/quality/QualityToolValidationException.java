package com.jetbrains.php.tools.quality;

import org.jetbrains.annotations.Nls;

/** A quality tool's settings don't say how to run it; the message says what is wrong. */
public class QualityToolValidationException extends Exception {
  public QualityToolValidationException(@Nls String message) {
    super(message);
  }
}
