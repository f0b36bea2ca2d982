package com.jetbrains.php.run.remote;

import org.jetbrains.annotations.Nls;

/**
 * Thrown when an action needs a kind of interpreter other than the one chosen (e.g. browsing the
 * files of a Docker interpreter).
 */
public class PhpInvalidSdkTypeException extends RuntimeException {
  public PhpInvalidSdkTypeException(@Nls String message) {
    super(message);
  }
}
