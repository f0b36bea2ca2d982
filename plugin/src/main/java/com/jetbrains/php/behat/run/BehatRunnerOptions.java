/*
 * Holds Behat command-line option names as constants; the class cannot be instantiated.
 */
package com.jetbrains.php.behat.run;

public class BehatRunnerOptions {
  public static final String FORMAT_OPTION = "--format";
  public static final String CONFIG_OPTION = "--config";

  private BehatRunnerOptions() {
  }
}
