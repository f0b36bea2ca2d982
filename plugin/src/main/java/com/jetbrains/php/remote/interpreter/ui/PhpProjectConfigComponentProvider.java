package com.jetbrains.php.remote.interpreter.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Supplies an extra row of the PHP project settings that depends on the project's remote interpreter.
 */
public abstract class PhpProjectConfigComponentProvider {
  public static final ExtensionPointName<PhpProjectConfigComponentProvider> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.remote.projectConfigComponentProvider");

  @NotNull
  public abstract PhpProjectConfigComponent create(@NotNull Project project, @NotNull Disposable parent);
}
