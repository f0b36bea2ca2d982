/*
 * Connects interpreter-bound Laravel Pint configurations to the base provider. It recognises and
 * deserialises XML entries with the by-interpreter tag, and builds a settings form that wraps the
 * standard Pint form in an interpreter-aware one. New configurations come either from an
 * interpreter chooser dialog or directly from a given interpreter. In the dialog path, the chosen
 * interpreter name is resolved to an id. A found id yields a fresh configuration whose defaults
 * are filled from the project's local Pint settings. Otherwise the dialog helper supplies a local
 * or default-interpreter configuration for that name.
 */
package com.jetbrains.php.remote.tools.quality.laravelPint;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.NullableFunction;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.remote.tools.quality.QualityToolByInterpreterConfigurableForm;
import com.jetbrains.php.remote.tools.quality.QualityToolByInterpreterDialog;
import com.jetbrains.php.tools.quality.QualityToolConfigurableForm;
import com.jetbrains.php.tools.quality.laravelPint.LaravelPintConfigurableForm;
import com.jetbrains.php.tools.quality.laravelPint.LaravelPintConfiguration;
import com.jetbrains.php.tools.quality.laravelPint.LaravelPintConfigurationManager;
import com.jetbrains.php.tools.quality.laravelPint.LaravelPintConfigurationProvider;
import com.jetbrains.php.tools.quality.laravelPint.LaravelPintQualityToolType;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LaravelPintRemoteConfigurationProvider extends LaravelPintConfigurationProvider {
  @NonNls private static final String LARAVEL_PINT_BY_INTERPRETER = "laravel_pint_by_interpreter";

  @Override
  public String getConfigurationName(@Nullable String interpreterName) {
    return LaravelPintRemoteConfiguration.getDefaultName(interpreterName);
  }

  public boolean canLoad(@NotNull String tagName) {
    return StringUtil.equals(tagName, LARAVEL_PINT_BY_INTERPRETER);
  }

  @Override
  public @Nullable LaravelPintRemoteConfiguration load(@NotNull Element element) {
    return XmlSerializer.deserialize(element, LaravelPintRemoteConfiguration.class);
  }

  @Override
  public @Nullable QualityToolConfigurableForm<LaravelPintRemoteConfiguration> createConfigurationForm(@NotNull Project project,
                                                                                                      @NotNull LaravelPintConfiguration settings) {
    // Only interpreter-bound configurations get a form here; any other LaravelPintConfiguration
    // gets null.
    if (settings instanceof LaravelPintRemoteConfiguration) {
      LaravelPintRemoteConfiguration remoteConfiguration = (LaravelPintRemoteConfiguration)settings;
      LaravelPintConfigurableForm<LaravelPintRemoteConfiguration> innerForm = new LaravelPintConfigurableForm<>(project,
                                                                                                                remoteConfiguration);
      return new QualityToolByInterpreterConfigurableForm<>(project, remoteConfiguration, innerForm);
    }
    return null;
  }

  @Override
  public LaravelPintConfiguration createNewInstance(@Nullable Project project, @NotNull List<LaravelPintConfiguration> existingSettings) {
    // Without a project there is no dialog or interpreter lookup, so nothing is created.
    if (project == null) {
      return null;
    }
    QualityToolByInterpreterDialog<LaravelPintConfiguration, LaravelPintConfiguration> dialog =
      new QualityToolByInterpreterDialog<>(project, existingSettings, "Laravel Pint", LaravelPintConfiguration.class, LaravelPintQualityToolType.INSTANCE);
    // A cancelled dialog falls through and returns null.
    if (dialog.showAndGet()) {
      String id = PhpInterpretersManagerImpl.getInstance(project).findInterpreterId(dialog.getSelectedInterpreterName());
      // A null or empty id sends the chosen name to the dialog helper instead of building an
      // interpreter-bound configuration.
      if (StringUtil.isNotEmpty(id)) {
        LaravelPintRemoteConfiguration configuration = new LaravelPintRemoteConfiguration();
        configuration.setInterpreterId(id);
        PhpSdkAdditionalData interpreterData = PhpInterpretersManagerImpl.getInstance(project).findInterpreterDataById(id);
        LaravelPintConfiguration localConf = LaravelPintConfigurationManager.getInstance(project).getOrCreateLocalSettings();
        // Defaults are copied from the local settings. The last argument is true only when the
        // interpreter's data is PhpRemoteSdkAdditionalData, for example false for a plain local
        // interpreter.
        fillDefaultSettings(project, configuration, localConf, interpreterData, interpreterData instanceof PhpRemoteSdkAdditionalData);
        return configuration;
      }
      else {
        return QualityToolByInterpreterDialog.getLocalOrDefaultInterpreterConfiguration(dialog.getSelectedInterpreterName(),
                                                                                        project,
                                                                                        LaravelPintQualityToolType.INSTANCE);
      }
    }
    return null;
  }

  @Override
  public LaravelPintConfiguration createConfigurationByInterpreter(@NotNull PhpInterpreter interpreter) {
    LaravelPintRemoteConfiguration configuration = new LaravelPintRemoteConfiguration();
    // Only the id is set here, with no dialog or default filling, so every other setting keeps its
    // constructed value.
    configuration.setInterpreterId(interpreter.getId());
    return configuration;
  }

  @Override
  protected void fillSettingsByDefaultValue(@NotNull LaravelPintConfiguration settings,
                                            @NotNull LaravelPintConfiguration localConfiguration,
                                            @NotNull NullableFunction<String, String> preparePath) {
    super.fillSettingsByDefaultValue(settings, localConfiguration, preparePath);
    // Runs after the base defaults, so this 30000 timeout replaces whatever timeout the base call
    // filled in.
    settings.setTimeout(30000);
  }
}
