/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.jetbrains.php.tools.quality.phpcs;

public class PhpCSValidationException extends Exception {
  public PhpCSValidationException(String message) {
    super(message);
  }  
}
