/*
 * Contract for a settings form that is given a project, its settings and a host panel, exposes its
 * main panel, and is disposable.
 */
package com.jetbrains.php.run.deploymentAware.phpunit;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public interface PhpContextConfigurationForm<S> extends Disposable {

  void init(@NotNull Project project, @NotNull S settings, @NotNull JPanel extensionPanel);

  @NotNull
  JPanel getMainComponent();

}
