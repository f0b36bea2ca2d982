/*
 * Configures Composer-based setup for Codeception by passing the framework type, the
 * "codeception/codeception" package and the codecept script path to the base class. It also
 * supplies "codeception.yml" as the default config file name and the Codeception run configuration
 * type.
 */
package com.jetbrains.php.codeception;

import com.intellij.execution.configurations.ConfigurationType;
import com.jetbrains.php.codeception.run.CodeceptionRunConfigurationType;
import com.jetbrains.php.testFramework.PhpTestFrameworkComposerConfig;

import org.jetbrains.annotations.NotNull;

public class CodeceptionComposerConfig extends PhpTestFrameworkComposerConfig {
  private static final String PACKAGE = "codeception/codeception";
  private static final String RELATIVE_PATH = "codeception/codeception/codecept";

  public CodeceptionComposerConfig() {
    super(CodeceptionFrameworkType.getInstance(), PACKAGE, RELATIVE_PATH);
  }

  @NotNull
  @Override
  protected String getDefaultConfigName() {
    return "codeception.yml";
  }

  @NotNull
  protected ConfigurationType getConfigurationType() {
    return CodeceptionRunConfigurationType.getInstance();
  }

}
