package com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractFunction;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodDialog;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Extract-method handler for runs without a user (the fix in unit-test mode): the settings dialog is
 * not shown and its suggested settings are taken as they are.
 */
public class PhpExtractMethodHandlerForBatchMode extends PhpExtractMethodHandler {
  public PhpExtractMethodHandlerForBatchMode(@NotNull Project project) {
  }

  @Override
  protected boolean confirm(@NotNull PhpExtractMethodDialog dialog) {
    return true;
  }
}
