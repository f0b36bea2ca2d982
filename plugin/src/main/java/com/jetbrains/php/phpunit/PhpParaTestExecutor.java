package com.jetbrains.php.phpunit;

import com.intellij.execution.Executor;
import com.jetbrains.php.PhpBundle;
import icons.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a PHPUnit configuration's tests through ParaTest, in parallel processes; PhpParaTestRunner is the runner that
 * serves this executor's id.
 */
public final class PhpParaTestExecutor extends Executor {
  public static final String EXECUTOR_ID = "PhpParaTestExecutor";

  @Override
  public @NotNull String getId() {
    return EXECUTOR_ID;
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.RunParatest;
  }

  @Override
  public String getStartActionText(String configurationName) {
    return PhpBundle.message("paratest.executor.start.action.text", configurationName);
  }
}
