package com.jetbrains.php.phpunit;

import org.jetbrains.annotations.Nls;

/** PHPUnit's settings don't say how to run it (e.g. no executable can be found). */
public class PhpUnitConfigurationException extends Exception {
  public PhpUnitConfigurationException(@Nls String message) {
    super(message);
  }
}
