/*
 * Settings page that lists the named Mess Detector configurations of a project and lets the user
 * add, clone and edit them. New entries come from the no-argument constructor, and copies come
 * from clone(). Each entry's editor comes from the registered configuration provider when there is
 * one, and from the default form otherwise.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolConfigurableForm;
import com.jetbrains.php.tools.quality.QualityToolConfigurableList;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;
import com.jetbrains.php.ui.PhpNamedCloneableItemsListEditor;
import com.jetbrains.php.ui.PhpUiUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type parameter limits the list to Mess Detector configurations, and getConfiguration narrows
 * generic items to that type.
 */
public class MessDetectorConfigurableList
  extends QualityToolConfigurableList<MessDetectorConfiguration> {
  public static final String DISPLAY_NAME = "Mess Detector";
  public static final String HELP_TOPIC = "reference.settings.php.messdetector";
  /**
   * Passed to setSubjectDisplayName in the constructor. It is a non-localised key, not text shown
   * to the user.
   */
  @NonNls private static final String SUBJ_DISPLAY_NAME = "mess_detector";

  public MessDetectorConfigurableList(@NotNull final Project project,
                                      @Nullable String initialConfigName) {
    // initialConfigName is passed through so that a chosen configuration can be selected when the
    // page opens, and it may be null.
    super(project, MessDetectorConfigurationManager.getInstance(project), MessDetectorConfiguration::new,
          new PhpNamedCloneableItemsListEditor.Cloner<MessDetectorConfiguration>() {
            @NotNull
            @Override
            public MessDetectorConfiguration cloneOf(@NotNull MessDetectorConfiguration messDetectorConfiguration) {
              return messDetectorConfiguration.clone();
            }
          },
          new PhpNamedCloneableItemsListEditor.ConfigurableFactory<MessDetectorConfiguration>() {
            @NotNull
            @Override
            public UnnamedConfigurable createConfigurable(@NotNull MessDetectorConfiguration item) {
              final MessDetectorConfigurationProvider provider = MessDetectorConfigurationProvider.getInstances();
              // The provider may be missing, or may return a null form. Either case falls through
              // to the default MessDetectorConfigurableForm, so this method never returns null.
              if (provider != null) {
                final QualityToolConfigurableForm form = provider.createConfigurationForm(project, item);
                if (form != null) {
                  return form;
                }
              }
              return new MessDetectorConfigurableForm(project, item);
            }
          }, initialConfigName);
    setSubjectDisplayName(SUBJ_DISPLAY_NAME);
  }

  @Override
  @Nullable
  protected QualityToolConfigurationProvider<MessDetectorConfiguration> getConfigurationProvider() {
    return MessDetectorConfigurationProvider.getInstances();
  }

  @Nullable
  @Override
  protected MessDetectorConfiguration getConfiguration(@Nullable QualityToolConfiguration item) {
    // Items of any other quality tool type, and null, give null.
    return item instanceof MessDetectorConfiguration ? (MessDetectorConfiguration)item : null;
  }

  @NotNull
  public static Runnable createFix(@NotNull Project project) {
    return () -> PhpUiUtil
      .editConfigurable(project, new MessDetectorConfigurable(project));
  }

  @Override
  public @Nls String getDisplayName() {
    return DISPLAY_NAME;
  }

  @Override
  public String getHelpTopic() {
    return HELP_TOPIC;
  }
}
