/*
 * Supplies one shared PHPUnit descriptor that reports a display name and the name of the template
 * used to create a test.
 */
package com.jetbrains.php.testFramework;

import org.jetbrains.annotations.NotNull;

public class PhpUnitTestCreateInfo extends PhpUnitAbstractTestCreateInfo {

  public static final PhpUnitTestCreateInfo INSTANCE = new PhpUnitTestCreateInfo();

  @NotNull
  @Override
  public String getName() {
    return "PHPUnit";
  }

  @NotNull
  @Override
  public String getTemplateName() {
    return "PHPUnit Test";
  }
}
