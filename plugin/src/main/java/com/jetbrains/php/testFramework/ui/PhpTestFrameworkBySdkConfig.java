package com.jetbrains.php.testFramework.ui;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.PhpInterpreterBasedConfig;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkDependentConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The interpreter of a test framework configuration that is bound to one interpreter, as the interpreter form reads and
 * writes it: by name, kept in the configuration as the interpreter's id.
 */
public class PhpTestFrameworkBySdkConfig implements PhpInterpreterBasedConfig {
  private final Project myProject;
  private final PhpSdkDependentConfiguration myConfiguration;

  public PhpTestFrameworkBySdkConfig(@NotNull Project project, @NotNull PhpSdkDependentConfiguration configuration) {
    myProject = project;
    myConfiguration = configuration;
  }

  @Override
  public @Nullable String getInterpreterName() {
    return PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterName(myConfiguration.getInterpreterId());
  }

  @Override
  public void setInterpreterName(String interpreterName) {
    String id = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterId(interpreterName);
    if (id != null) myConfiguration.setInterpreterId(id);
  }
}
