/*
 * Registers the remote interpreter option for running Composer. It supplies the display name,
 * builds the settings form for a project and parent disposable, and rebuilds a saved execution
 * from an XML element.
 */
package com.jetbrains.php.remote.composer;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.composer.execution.ComposerExecutionProvider;

import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerRemoteInterpreterExecutionProvider implements ComposerExecutionProvider {

  @Nls
  @NotNull
  @Override
  public String getPresentableName() {
    return "Remote Interpreter";
  }

  @NotNull
  @Override
  public Form createForm(@NotNull Project project, @NotNull Disposable parentDisposable) {
    return new ComposerRemoteInterpreterForm(project, parentDisposable);
  }

  @Nullable
  @Override
  public ComposerRemoteInterpreterExecution loadExecution(@NotNull Element element) {
    // Parsing is left to the execution class, and the result may be null.
    return ComposerRemoteInterpreterExecution.load(element);
  }
}
