package com.jetbrains.php.behat;

import com.intellij.execution.configurations.ConfigurationType;
import com.jetbrains.php.behat.run.BehatRunConfigurationType;
import com.jetbrains.php.testFramework.PhpTestFrameworkComposerConfig;

import org.jetbrains.annotations.NotNull;

public class BehatComposerConfig extends PhpTestFrameworkComposerConfig {

  private static final String PACKAGE = "behat/behat";

  private static final String RELATIVE_PATH = "behat/behat/bin/behat";

  public BehatComposerConfig() {
    // Binds Behat's framework type to its Composer package and the executable path inside that
    // package.
    super(BehatFrameworkType.getInstance(), PACKAGE, RELATIVE_PATH);
  }

  // The base class looks for behat.yml (and behat.yml.dist) in the project to fill in the
  // configuration file.
  @NotNull
  @Override
  protected String getDefaultConfigName() {
    return "behat.yml";
  }

  @NotNull
  @Override
  protected ConfigurationType getConfigurationType() {
    return BehatRunConfigurationType.getInstance();
  }
}
