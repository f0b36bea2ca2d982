/*
 * Supplies the debug runner for Codeception tests by binding the shared PHP test debug runner to
 * CodeceptionRunConfiguration under a fixed runner id.
 */
package com.jetbrains.php.codeception.run;

import com.jetbrains.php.testFramework.run.PhpTestDebugRunner;

import org.jetbrains.annotations.NotNull;

public class CodeceptionDebugRunner extends PhpTestDebugRunner<CodeceptionRunConfiguration> {

  public CodeceptionDebugRunner() {
    super(CodeceptionRunConfiguration.class);
  }

  @Override
  @NotNull
  public String getRunnerId() {
    return "CodeceptionDebugRunner";
  }
}
