package com.jetbrains.php.behat;

import com.jetbrains.php.testFramework.PhpTestFrameworkComposerConfig;

public class BehatComposerConfig extends PhpTestFrameworkComposerConfig {

  private static final String PACKAGE = "behat/behat";

  private static final String RELATIVE_PATH = "behat/behat/bin/behat";

  public BehatComposerConfig() {
    // Binds Behat's framework type to its Composer package and the executable path inside that
    // package.
    super(BehatFrameworkType.getInstance(), PACKAGE, RELATIVE_PATH);
  }
}
