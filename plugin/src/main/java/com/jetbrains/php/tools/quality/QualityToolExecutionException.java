package com.jetbrains.php.tools.quality;

import org.jetbrains.annotations.Nls;

/** A quality tool run failed; the message says why. */
public class QualityToolExecutionException extends Exception {
  public QualityToolExecutionException(@Nls String message) {
    super(message);
  }
}
