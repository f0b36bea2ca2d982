package com.jetbrains.php.run.phpdbg;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

/**
 * A phpdbg web server debug configuration. It holds no settings of its own (no file describes any) and starts no
 * process: the session comes from the phpdbg server the web server connects to.
 */
public class PhpdbgDebugRunConfiguration extends RunConfigurationBase<Object> {
  public PhpdbgDebugRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @Override
  public @Nullable SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return null;
  }

  @Override
  public @Nullable RunProfileState getState(Executor executor, ExecutionEnvironment environment) {
    return null;
  }
}
