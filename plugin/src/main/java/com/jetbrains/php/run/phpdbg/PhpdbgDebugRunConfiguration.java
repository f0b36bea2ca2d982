package com.jetbrains.php.run.phpdbg;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A phpdbg web server debug configuration. It holds no settings of its own (no file describes any) and starts no
 * process: the session comes from the phpdbg server the web server connects to.
 */
public class PhpdbgDebugRunConfiguration extends RunConfigurationBase<Object> {
  public PhpdbgDebugRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  /** The run configuration dialog shows the name, which it edits itself; there is nothing more to edit. */
  @Override
  public @NotNull SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new SettingsEditor<PhpdbgDebugRunConfiguration>() {
      @Override
      protected void resetEditorFrom(@NotNull PhpdbgDebugRunConfiguration configuration) {
      }

      @Override
      protected void applyEditorTo(@NotNull PhpdbgDebugRunConfiguration configuration) {
      }

      @Override
      protected @NotNull JComponent createEditor() {
        return new JPanel();
      }
    };
  }

  @Override
  public @Nullable RunProfileState getState(Executor executor, ExecutionEnvironment environment) {
    return null;
  }
}
