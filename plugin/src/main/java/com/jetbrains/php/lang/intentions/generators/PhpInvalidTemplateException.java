package com.jetbrains.php.lang.intentions.generators;

/**
 * A code template whose text does not parse into the PHP element a generator expects.
 */
public class PhpInvalidTemplateException extends Exception {
  public PhpInvalidTemplateException(String message) {
    super(message);
  }
}
