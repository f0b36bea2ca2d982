/*
 * Lists Mess Detector configurations in the settings UI. It gives the shared list base the
 * project's configuration manager, a constructor for new entries, a clone function for copies and
 * a form factory. The factory prefers a form built by the registered provider and otherwise uses
 * the built-in form. createFix wraps opening this settings page in a Runnable.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.project.Project;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.tools.quality.QualityToolConfigurableForm;
import com.jetbrains.php.tools.quality.QualityToolConfigurableList;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;
import com.jetbrains.php.ui.PhpUiUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessDetectorConfigurableList extends QualityToolConfigurableList<MessDetectorConfiguration> {
  @NonNls private static final String SUBJ_DISPLAY_NAME = "mess_detector";
  public static final String HELP_TOPIC = "reference.settings.php.messdetector";

  public MessDetectorConfigurableList(@NotNull Project project, @Nullable String selectedId) {
    super(project,
          MessDetectorConfigurationManager.getInstance(project),
          MessDetectorConfiguration::new,
          MessDetectorConfiguration::clone,
          configuration -> {
            // When no provider is registered, getInstances yields null. A provider that returns a
            // null form also leads to the built-in form below.
            MessDetectorConfigurationProvider provider = MessDetectorConfigurationProvider.getInstances();
            if (provider != null) {
              QualityToolConfigurableForm configurableForm = provider.createConfigurationForm(project, configuration);
              if (configurableForm != null) {
                return configurableForm;
              }
            }

            return new MessDetectorConfigurableForm<>(project, configuration);
          },
          selectedId);

    // Runs once super has stored the manager and factories; the subject name is the non-localized
    // key, while getDisplayName supplies the readable title.
    setSubjectDisplayName(SUBJ_DISPLAY_NAME);
  }

  @Nls
  @Override
  public String getDisplayName() {
    return "Mess Detector";
  }

  @Override
  public String getHelpTopic() {
    return HELP_TOPIC;
  }

  @Nullable
  @Override
  protected QualityToolConfigurationProvider<MessDetectorConfiguration> getConfigurationProvider() {
    return MessDetectorConfigurationProvider.getInstances();
  }

  @Nullable
  @Override
  protected MessDetectorConfiguration getConfiguration(@Nullable QualityToolConfiguration configuration) {
    // Narrows a generic configuration to this tool's type; null, or a configuration belonging to
    // another tool, yields null instead of throwing ClassCastException.
    return ObjectUtils.tryCast(configuration, MessDetectorConfiguration.class);
  }

  @NotNull
  public static Runnable createFix(@NotNull Project project) {
    // Nothing opens until the Runnable runs, and each run builds a fresh configurable for the
    // given project.
    return () -> PhpUiUtil.editConfigurable(project, new MessDetectorConfigurable(project));
  }
}
