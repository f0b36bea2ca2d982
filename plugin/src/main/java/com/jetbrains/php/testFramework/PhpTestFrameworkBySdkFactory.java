/*
 * Builds test framework configurations that are bound to a remote PHP interpreter. Its name is the
 * framework's display name plus a fixed suffix. accepts claims only the by-SDK configuration
 * class, and only for this factory's framework type. createNewInstance asks the user to pick an
 * interpreter in a dialog and builds the configuration through createByInterpreter, which rejects
 * local interpreters. It then seeds the new configuration from the project's local configuration,
 * translating each local path into a remote one through the interpreter's path mappings.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkBySdkConfigurableForm;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkConfigurableForm;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTestFrameworkBySdkFactory extends PhpTestFrameworkConfigurationFactory<PhpTestFrameworkBySdkConfiguration> {
  private static final String BY_INTERPRETER = " by Remote Interpreter";
  @NotNull
  private final String myPresentableName;

  public PhpTestFrameworkBySdkFactory(@NotNull PhpTestFrameworkType testFrameworkType, @Nullable PhpTestFrameworkFormDecorator decorator) {
    super(testFrameworkType, decorator);
    // Computed once here, so getPresentableName always returns the same string for this instance.
    myPresentableName = getTestFrameworkType().getDisplayName() + BY_INTERPRETER;
  }

  @Override
  public @NotNull String getPresentableName() {
    return myPresentableName;
  }

  @Override
  public boolean accepts(@NotNull PhpTestFrameworkConfiguration config) {
    // Both checks are needed: the base check matches the framework type, and this one keeps local
    // configurations of the same type away from this factory.
    return super.accepts(config) && config instanceof PhpTestFrameworkBySdkConfiguration;
  }

  @Override
  public @Nullable PhpTestFrameworkConfigurableForm createBaseForm(@NotNull Project project, @NotNull PhpTestFrameworkConfiguration config) {
    if (config instanceof PhpTestFrameworkBySdkConfiguration) {
      // For any other configuration class the result is null, and createForm then returns null as
      // well.
      return new PhpTestFrameworkBySdkConfigurableForm(project, myTestFrameworkType, (PhpTestFrameworkBySdkConfiguration)config);
    }
    return null;
  }

  @Override
  public PhpTestFrameworkBySdkConfiguration createNewInstance(@NotNull Project project,
                                                              @NotNull List<PhpTestFrameworkConfiguration> existingConfigurations) {
    String frameType = getTestFrameworkType().getDisplayName();
    PhpTestFrameworkBySdkDialog dialog = new PhpTestFrameworkBySdkDialog(project, frameType, existingConfigurations);
    // A cancelled dialog ends with null, meaning no configuration is added.
    if (dialog.showAndGet()) {
      PhpInterpreter interpreter =
        PhpInterpretersManagerImpl.getInstance(project).findInterpreter(dialog.getSelectedInterpreterName());
      // A null or local interpreter makes this null, and the method then returns null rather than
      // a half-built configuration.
      PhpTestFrameworkBySdkConfiguration configuration = createByInterpreter(interpreter);
      if (interpreter != null && configuration != null) {
        PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
        // When no remote interpreter manager is available, the configuration is returned without
        // defaults copied from the local one.
        if (manager != null) {
          PathMappingSettings mappings = manager.createPathMappings(project, interpreter.getPhpSdkAdditionalData());
          PhpTestFrameworkConfiguration local = PhpTestFrameworkSettingsManager.getInstance(project).getLocalConfig(myTestFrameworkType);
          if (local != null) {
            // A null local path stays null, so fillSettingsByDefaultValue leaves that field unset
            // instead of mapping nothing.
            fillSettingsByDefaultValue(
              local,
              configuration,
              localPath -> localPath == null ? null : mappings.convertToRemote(localPath));
          }
        }
        return configuration;
      }
    }
    return null;
  }

  @Override
  public PhpTestFrameworkBySdkConfiguration createByInterpreter(@Nullable PhpInterpreter interpreter) {
    if (interpreter != null && interpreter.isRemote()) {
      PhpTestFrameworkBySdkConfiguration configuration = new PhpTestFrameworkBySdkConfiguration();
      configuration.setFrameworkType(myTestFrameworkType);
      // The configuration refers to its interpreter only by id, not by holding the interpreter
      // itself.
      configuration.setInterpreterId(interpreter.getId());
      return configuration;
    }
    return null;
  }
}
