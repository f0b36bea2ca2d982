package com.jetbrains.php.phar;

/**
 * Thrown when a phar archive (native, tar or zip) can't be read or its manifest makes no sense.
 */
public class PharParseException extends Exception {
  public PharParseException(String message) {
    super(message);
  }

  public PharParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
