package com.jetbrains.php.lang.intentions.generators;

import org.jetbrains.annotations.Nls;

/** A code template that doesn't give valid PHP code. */
public class PhpInvalidTemplateException extends Exception {
  public PhpInvalidTemplateException(@Nls String message) {
    super(message);
  }
}
