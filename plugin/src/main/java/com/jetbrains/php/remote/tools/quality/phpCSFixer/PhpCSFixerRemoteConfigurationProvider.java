/*
 * Plugs interpreter-bound PHP CS Fixer configurations into the local provider. It recognizes and
 * deserializes their XML tag and wraps the local settings form in an interpreter-aware form. It
 * builds new configurations either from an interpreter picked in a dialog or directly from an
 * interpreter object. The tag checked in canLoad must match the @Tag on
 * PhpCSFixerRemoteConfiguration, or saved entries are not recognized when loading.
 */
package com.jetbrains.php.remote.tools.quality.phpCSFixer;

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
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerConfigurableForm;
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerConfiguration;
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerConfigurationProvider;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSFixerRemoteConfigurationProvider extends PhpCSFixerConfigurationProvider {

  public String getConfigurationName(@Nullable String interpreterName) {
    return PhpCSFixerRemoteConfiguration.getDefaultName(interpreterName);
  }

  public boolean canLoad(@NotNull final String tagName) {
    return StringUtil.equals(tagName, "phpcs_fixer_by_interpreter");
  }

  @Override
  @Nullable
  public PhpCSFixerConfiguration load(@NotNull final Element element) {
    // Maps the element's attributes, including interpreter_id, onto a fresh
    // PhpCSFixerRemoteConfiguration.
    return XmlSerializer.deserialize(element, PhpCSFixerRemoteConfiguration.class);
  }

  @Override
  @Nullable
  public QualityToolConfigurableForm<PhpCSFixerRemoteConfiguration> createConfigurationForm(
    @NotNull Project project, @NotNull PhpCSFixerConfiguration settings) {
    // Local configurations get no form from this provider and yield null.
    if (settings instanceof PhpCSFixerRemoteConfiguration) {
      final PhpCSFixerRemoteConfiguration remoteConfiguration = (PhpCSFixerRemoteConfiguration) settings;
      final PhpCSFixerConfigurableForm<PhpCSFixerRemoteConfiguration> delegate =
        new PhpCSFixerConfigurableForm<>(project, remoteConfiguration);

      // The plain CS Fixer form edits the tool fields and is passed in as the delegate of the
      // interpreter form.
      return new QualityToolByInterpreterConfigurableForm<>(project, remoteConfiguration, delegate);
    }
    return null;
  }

  @Override
  public PhpCSFixerConfiguration createNewInstance(@Nullable Project project, @NotNull List<PhpCSFixerConfiguration> existingSettings) {
    final PhpCSFixerByInterpreterDialog dialog = new PhpCSFixerByInterpreterDialog(project, existingSettings);
    // Cancelling the dialog, or choosing a name that resolves to no id, returns null and creates
    // nothing.
    if (dialog.showAndGet()) {
      final PhpInterpretersManagerImpl manager = PhpInterpretersManagerImpl.getInstance(project);
      final String interpreterId = manager.findInterpreterId(dialog.getSelectedInterpreterName());
      if (StringUtil.isNotEmpty(interpreterId)) {
        final PhpCSFixerRemoteConfiguration settings = new PhpCSFixerRemoteConfiguration();
        settings.setInterpreterId(interpreterId);
        final PhpSdkAdditionalData data = manager.findInterpreterDataById(interpreterId);
        final PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
        // Without a remote manager or SDK data, the settings come back with only the id set and no
        // default values.
        if (remoteInterpreterManager != null && data != null) {
          final PathMappingSettings pathMappings = remoteInterpreterManager.createPathMappings(project, data);
          // Default paths are converted from local to remote through the interpreter's path
          // mappings; a null local path stays null.
          fillSettingsByDefaultValue(settings,
                                     localPath -> localPath == null ? null : pathMappings.convertToRemote(localPath),
                                     project);
        }
        return settings;
      }
    }

    return null;
  }

  @Override
  public PhpCSFixerConfiguration createConfigurationByInterpreter(@NotNull PhpInterpreter interpreter) {
    final PhpCSFixerRemoteConfiguration settings = new PhpCSFixerRemoteConfiguration();
    // Unlike createNewInstance, this shows no dialog and fills no defaults; only the interpreter
    // id is set.
    settings.setInterpreterId(interpreter.getId());
    return settings;
  }
}
