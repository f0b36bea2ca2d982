package com.jetbrains.php.run.remote;

import org.jetbrains.annotations.Nls;

/** An action that the kind of interpreter (e.g. a remote one) does not support. */
public class PhpInvalidSdkTypeException extends Exception {
  public PhpInvalidSdkTypeException(@Nls String message) {
    super(message);
  }
}
