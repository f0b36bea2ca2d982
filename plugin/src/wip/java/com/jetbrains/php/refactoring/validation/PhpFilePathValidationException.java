package com.jetbrains.php.refactoring.validation;

import org.jetbrains.annotations.Nls;

/** A file or directory path given to a refactoring can't be used; the message says why. */
public class PhpFilePathValidationException extends Exception {
  public PhpFilePathValidationException(@Nls String message) {
    super(message);
  }
}
