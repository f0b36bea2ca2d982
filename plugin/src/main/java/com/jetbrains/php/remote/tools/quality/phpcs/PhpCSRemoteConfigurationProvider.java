/*
 * Creates, loads and edits interpreter-bound Code Sniffer configurations. canLoad and load read
 * the phpcs_by_interpreter XML tag back into PhpCSRemoteConfiguration. createNewInstance asks the
 * user for an interpreter, stores its id, and fills default tool settings with local paths mapped
 * to the interpreter's side. createConfigurationByInterpreter builds the same type straight from
 * an interpreter, with no dialog and no defaults.
 */
package com.jetbrains.php.remote.tools.quality.phpcs;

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
import com.jetbrains.php.tools.quality.phpcs.PhpCSConfigurableForm;
import com.jetbrains.php.tools.quality.phpcs.PhpCSConfiguration;
import com.jetbrains.php.tools.quality.phpcs.PhpCSConfigurationProvider;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSRemoteConfigurationProvider extends PhpCSConfigurationProvider {
  public String getConfigurationName(@Nullable String presentableInterpreterName) {
    return PhpCSRemoteConfiguration.getDefaultName(presentableInterpreterName);
  }

  public boolean canLoad(@NotNull String tagName) {
    // This string must stay equal to the @Tag value on PhpCSRemoteConfiguration, or saved entries
    // are not recognised on load.
    return StringUtil.equals(tagName, "phpcs_by_interpreter");
  }

  @Nullable
  @Override
  public PhpCSConfiguration load(@NotNull Element element) {
    // The annotations on PhpCSRemoteConfiguration drive the mapping, including the interpreter_id
    // attribute.
    return (PhpCSConfiguration) XmlSerializer.deserialize(element, PhpCSRemoteConfiguration.class);
  }

  @Nullable
  @Override
  public QualityToolConfigurableForm<PhpCSRemoteConfiguration> createConfigurationForm(@NotNull Project project,
                                                                                              @NotNull PhpCSConfiguration settings) {
    // Other configuration types get no form from this provider and yield null.
    if (settings instanceof PhpCSRemoteConfiguration) {
      PhpCSRemoteConfiguration remoteConfiguration = (PhpCSRemoteConfiguration)settings;
      PhpCSConfigurableForm<PhpCSRemoteConfiguration> delegate = new PhpCSConfigurableForm<PhpCSRemoteConfiguration>(project, remoteConfiguration);
      // The plain Code Sniffer form is wrapped by the interpreter form, which receives the same
      // configuration object.
      return new QualityToolByInterpreterConfigurableForm<PhpCSRemoteConfiguration>(project, remoteConfiguration, delegate);
    }
    return null;
  }

  @Override
  public PhpCSConfiguration createNewInstance(@Nullable Project project,
                                                     @NotNull List<PhpCSConfiguration> existingSettings) {
    final PhpCSByInterpreterDialog dialog = new PhpCSByInterpreterDialog(project, existingSettings);
    // A cancelled dialog or an unresolved interpreter name both end in null, so nothing is added.
    if (dialog.showAndGet()) {
      String id = PhpInterpretersManagerImpl.getInstance(project).findInterpreterId(dialog.getSelectedInterpreterName());
      if (StringUtil.isNotEmpty(id)) {
        PhpCSRemoteConfiguration settings = new PhpCSRemoteConfiguration();
        settings.setInterpreterId(id);
        PhpSdkAdditionalData data = PhpInterpretersManagerImpl.getInstance(project).findInterpreterDataById(id);
        PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
        // Without the remote manager or the interpreter's SDK data, the settings are returned
        // holding only the interpreter id.
        if (remoteInterpreterManager != null && data != null) {
          PathMappingSettings pathMappingSettings = remoteInterpreterManager.createPathMappings(project, data);
          // Unlike the Mess Detector provider, this fill call takes no project. Each default local
          // path is converted through the interpreter's path mappings, and a null path stays null.
          fillSettingsByDefaultValue(settings, file -> file == null ? null : pathMappingSettings.convertToRemote(file));
        }
        return settings;
      }
    }
    return null;
  }

  @Override
  public PhpCSConfiguration createConfigurationByInterpreter(@NotNull final PhpInterpreter interpreter) {
    PhpCSRemoteConfiguration settings = new PhpCSRemoteConfiguration();
    // The result holds only the id; no default values or path mappings are applied here.
    settings.setInterpreterId(interpreter.getId());
    return settings;
  }
}
