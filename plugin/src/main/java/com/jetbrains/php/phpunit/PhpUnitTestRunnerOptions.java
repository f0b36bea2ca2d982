/*
 * PHPUnit command-line flag strings, kept together as constants in one interface.
 */
package com.jetbrains.php.phpunit;

public interface PhpUnitTestRunnerOptions {

  String BOOTSTRAP = "--bootstrap";
  String NO_CONFIGURATION = "--no-configuration";
  String CONFIGURATION = "--configuration";
  String FILTER = "--filter";
  String COVERAGE_CLOVER = "--coverage-clover";
}
