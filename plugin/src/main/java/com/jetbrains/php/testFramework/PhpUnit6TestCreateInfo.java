/*
 * PHPUnit 6+ test creation info, shared as one instance, naming its class template and inheriting
 * everything else from the abstract PHPUnit base.
 */
package com.jetbrains.php.testFramework;

import org.jetbrains.annotations.NotNull;

public class PhpUnit6TestCreateInfo extends PhpUnitAbstractTestCreateInfo {

  public static final PhpUnit6TestCreateInfo INSTANCE = new PhpUnit6TestCreateInfo();

  @Override
  @NotNull
  public String getName() {
    return "PHPUnit 6+";
  }

  @Override
  @NotNull
  public String getTemplateName() {
    return "PHPUnit 6 Test";
  }

}
