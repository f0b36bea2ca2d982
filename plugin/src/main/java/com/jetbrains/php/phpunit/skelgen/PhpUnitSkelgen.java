package com.jetbrains.php.phpunit.skelgen;

/**
 * The PHPUnit skeleton generator tool, as the settings find it in its bin directory.
 */
public final class PhpUnitSkelgen {
  /** The name of the generator's executable script. */
  public static final String FILE_NAME = "phpunit-skelgen";

  private PhpUnitSkelgen() {
  }
}
