/*
 * Keeps a saved Composer execution's XML element unchanged while providing no way to run it. Every
 * command attempt fails, cancelling does nothing, the execution always reports that it is not well
 * configured, and save writes back a copy of the original element.
 */
package com.jetbrains.php.composer.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class UnknownComposerExecution implements ComposerExecution {

  @NotNull private final Element myElement;

  public UnknownComposerExecution(@NotNull Element element) {
    myElement = element;
  }

  @Override
  public @NotNull ProcessHandler createProcessHandler(@NotNull Project project, String workingDir, @NotNull List<String> command, @NotNull String commandText) throws ExecutionException {
    // Every run attempt fails with a checked ExecutionException instead of starting a process.
    throw new ExecutionException(PhpBundle.message("can.not.run.command.composer.execution.plugin.was.unloaded"));
  }

  /**
   * Nothing to cancel, since no process is ever started.
   */
  @Override
  public void cancelProcess(@NotNull ProcessHandler handler) {
  }

  @Override
  public boolean isWellConfigured(@NotNull Project project, boolean quick) {
    return false;
  }

  @Override
  public @NotNull Element save() {
    // A clone is returned so callers that modify or attach the result do not alter the element
    // held here.
    return (Element)myElement.clone();
  }

}
