package com.jetbrains.php.refactoring.validation;

/**
 * A target file path for a refactoring that can't be used; the message says why and is shown to
 * the user.
 */
public class PhpFilePathValidationException extends Exception {
  public PhpFilePathValidationException(String message) {
    super(message);
  }
}
