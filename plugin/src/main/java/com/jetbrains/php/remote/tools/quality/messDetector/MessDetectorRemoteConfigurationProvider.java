/*
 * Creates, loads and edits interpreter-bound Mess Detector configurations. canLoad and load read
 * the phpmd_by_interpreter XML tag back into MessDetectorRemoteConfiguration. createNewInstance
 * asks the user for an interpreter, stores its id, and fills default tool settings with local
 * paths mapped to the interpreter's side. createConfigurationByInterpreter builds the same type
 * straight from an interpreter, with no dialog and no defaults.
 */
package com.jetbrains.php.remote.tools.quality.messDetector;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.remote.tools.quality.QualityToolByInterpreterConfigurableForm;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.tools.quality.QualityToolConfigurableForm;
import com.jetbrains.php.tools.quality.messDetector.MessDetectorConfigurableForm;
import com.jetbrains.php.tools.quality.messDetector.MessDetectorConfiguration;
import com.jetbrains.php.tools.quality.messDetector.MessDetectorConfigurationProvider;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessDetectorRemoteConfigurationProvider extends MessDetectorConfigurationProvider {
  public String getConfigurationName(@Nullable String presentableInterpreterName) {
    // The name comes from the configuration class, so labels match getPresentableName for the same
    // interpreter name.
    return MessDetectorRemoteConfiguration.getDefaultName(presentableInterpreterName);
  }

  public boolean canLoad(@NotNull String tagName) {
    // This string must stay equal to the @Tag value on MessDetectorRemoteConfiguration, or saved
    // entries are not recognised on load.
    return StringUtil.equals(tagName, "phpmd_by_interpreter");
  }

  @Nullable
  @Override
  public MessDetectorConfiguration load(@NotNull Element element) {
    // The annotations on MessDetectorRemoteConfiguration drive the mapping, including the
    // interpreter_id attribute.
    return (MessDetectorConfiguration) XmlSerializer.deserialize(element, MessDetectorRemoteConfiguration.class);
  }

  @Nullable
  @Override
  public QualityToolConfigurableForm<MessDetectorRemoteConfiguration> createConfigurationForm(@NotNull Project project,
                                                                                              @NotNull MessDetectorConfiguration settings) {
    // Other configuration types get no form from this provider and yield null.
    if (settings instanceof MessDetectorRemoteConfiguration) {
      MessDetectorRemoteConfiguration remoteConfiguration = (MessDetectorRemoteConfiguration)settings;
      MessDetectorConfigurableForm<MessDetectorRemoteConfiguration> delegate = new MessDetectorConfigurableForm<>(project, remoteConfiguration);
      // The plain Mess Detector form is wrapped by the interpreter form, which receives the same
      // configuration object.
      return new QualityToolByInterpreterConfigurableForm<>(project, remoteConfiguration, delegate);
    }
    return null;
  }

  @Override
  public MessDetectorConfiguration createNewInstance(@Nullable Project project,
                                                     @NotNull List<MessDetectorConfiguration> existingSettings) {
    final MessDetectorByInterpreterDialog dialog = new MessDetectorByInterpreterDialog(project, existingSettings);
    // A cancelled dialog falls through to null, so no configuration is added.
    if (dialog.showAndGet()) {
      String id = PhpInterpretersManagerImpl.getInstance(project).findInterpreterId(dialog.getSelectedInterpreterName());
      // A selected name that resolves to no id also returns null.
      if (StringUtil.isNotEmpty(id)) {
        MessDetectorRemoteConfiguration settings = new MessDetectorRemoteConfiguration();
        settings.setInterpreterId(id);
        PhpSdkAdditionalData data = PhpInterpretersManagerImpl.getInstance(project).findInterpreterDataById(id);
        PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
        // Without the remote manager or the interpreter's SDK data, the settings are returned
        // holding only the interpreter id, with no default values.
        if (remoteInterpreterManager != null && data != null) {
          PathMappingSettings pathMappingSettings = remoteInterpreterManager.createPathMappings(project, data);
          // Each default local path is converted to its remote path through the interpreter's path
          // mappings; a null path stays null instead of reaching the mapper.
          fillSettingsByDefaultValue(settings, file -> file == null ? null : pathMappingSettings.convertToRemote(file), project);
        }
        return settings;
      }
    }
    return null;
  }

  @Override
  public MessDetectorConfiguration createConfigurationByInterpreter(@NotNull final PhpInterpreter interpreter) {
    MessDetectorRemoteConfiguration settings = new MessDetectorRemoteConfiguration();
    // The result holds only the id; no default values or path mappings are applied here.
    settings.setInterpreterId(interpreter.getId());
    return settings;
  }
}
