/*
 * Helper manager for local interpreters, shared as one eagerly created instance. Helper script
 * names resolve straight to the local file path given by PhpExecutionUtil, and update has nothing
 * to do and returns at once.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.run.PhpExecutionUtil;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLocalHelpersManager extends PhpSdkHelpersManager {

  private final static PhpLocalHelpersManager ourInstance = new PhpLocalHelpersManager();

  public static PhpLocalHelpersManager getInstance() {
    return ourInstance;
  }

  @Override
  @Nullable
  public String getHelperScript(@NotNull String scriptName) throws ExecutionException {
    return PhpExecutionUtil.getHelperScriptFile(scriptName).getPath();
  }

  @Override
  public void update(@NotNull Project project, @Nullable JComponent parent) throws ExecutionException, InterruptedException {
    // nop
  }
}
