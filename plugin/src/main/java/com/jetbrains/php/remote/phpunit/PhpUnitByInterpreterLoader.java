/*
 * Plugs the "PHPUnit by Remote Interpreter" settings kind into the PHPUnit settings loader. It
 * reads and writes the phpunit_by_interpreter XML tag and builds the configuration form. It
 * creates new settings from a dialog choice, and only remote interpreters yield settings. Default
 * paths in new settings are filled by mapping local paths to remote ones through the interpreter's
 * path mappings.
 */
package com.jetbrains.php.remote.phpunit;

import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.phpunit.PhpUnitSettings;
import com.jetbrains.php.phpunit.PhpUnitSettingsLoader;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitByInterpreterLoader extends PhpUnitSettingsLoader {
  private static final String BY_INTERPRETER = "PHPUnit by Remote Interpreter";

  @Override
  public boolean canLoad(@NotNull String tagName) {
    // Only the exact tag name matches; any other tag is left to other loaders.
    return StringUtil.equals(tagName, "phpunit_by_interpreter");
  }

  @Override
  @Nullable
  public PhpUnitSettings load(@NotNull final Element element) {
    // The element is deserialized straight into the settings bean by the XmlSerializer field
    // binding.
    return XmlSerializer.deserialize(element, PhpUnitByInterpreterSettings.class);
  }

  @Override
  public boolean accepts(@NotNull PhpTestFrameworkConfiguration configuration) {
    // Both the base rules and the concrete settings type must hold, so other PHPUnit kinds are not
    // claimed here.
    return super.accepts(configuration) && configuration instanceof PhpUnitByInterpreterSettings;
  }

  @NotNull
  @Override
  public String getPresentableName() {
    return BY_INTERPRETER;
  }

  @Nullable
  @Override
  public UnnamedConfigurable createBaseForm(@NotNull Project project, @NotNull PhpTestFrameworkConfiguration configuration) {
    // Any other configuration type returns null, so no form is built for it.
    if (configuration instanceof PhpUnitByInterpreterSettings) {
      return new PhpUnitByInterpreterConfigurableForm(project, (PhpUnitByInterpreterSettings) configuration);
    }
    return null;
  }

  @Override
  public PhpUnitSettings createNewInstance(@NotNull Project project, @NotNull List<PhpTestFrameworkConfiguration> existingSettings) {
    PhpUnitByInterpreterDialog dialog = new PhpUnitByInterpreterDialog(project, existingSettings);
    // A dialog that is closed without confirming skips straight to the final null.
    if (dialog.showAndGet()) {
      PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(dialog.getSelectedInterpreterName());
      // If the name does not resolve, or the interpreter is local, this yields null and the method
      // returns null.
      final PhpUnitSettings settings = createByInterpreter(interpreter);
      if (interpreter != null && settings != null) {
        final PhpRemoteInterpreterManager interpreterManager = PhpRemoteInterpreterManager.getInstance();
        // With no remote manager, the settings are still returned, but their default paths are
        // left unfilled.
        if (interpreterManager  != null) {
          final PathMappingSettings mappings = interpreterManager.createPathMappings(project, interpreter.getPhpSdkAdditionalData());
          // Each default local path is converted to its remote counterpart through the
          // interpreter's mappings; a null local path stays null.
          fillSettingsByDefaultValue(project, settings, localPath -> {
            if (localPath == null) {
              return null;
            }
            return mappings.convertToRemote(localPath);
          });
        }
        return settings;
      }
    }
    return null;
  }

  @Override
  public PhpUnitSettings createByInterpreter(@Nullable PhpInterpreter interpreter) {
    // Null and local interpreters give null, so these settings always point at a remote
    // interpreter.
    if (interpreter != null && interpreter.isRemote()) {
      PhpUnitByInterpreterSettings interpreterSettings = new PhpUnitByInterpreterSettings();
      interpreterSettings.setFrameworkType(myTestFrameworkType);
      // The load method is fixed to CUSTOM_LOADER, and the interpreter is stored by id rather than
      // by name.
      interpreterSettings.setLoadMethod(PhpUnitSettings.LoadMethod.CUSTOM_LOADER);
      interpreterSettings.setInterpreterId(interpreter.getId());
      return interpreterSettings;
    }
    return null;
  }
}
