/*
 * Registers the Codeception Composer package with its executable at
 * codeception/codeception/codecept, tied to the Codeception framework type.
 */
package com.jetbrains.php.codeception;

import com.jetbrains.php.testFramework.PhpTestFrameworkComposerConfig;

public class CodeceptionComposerConfig extends PhpTestFrameworkComposerConfig {
  private static final String PACKAGE = "codeception/codeception";
  private static final String RELATIVE_PATH = PACKAGE + "/codecept";

  public CodeceptionComposerConfig() {
    super(CodeceptionFrameworkType.getInstance(), PACKAGE, RELATIVE_PATH);
  }
}
