/*
 * Settings list for Code Sniffer configurations. The base class gets four things: the project's
 * configuration manager, a factory for empty configurations, a cloner built on clone(), and a
 * factory that builds the editor for each item. That editor comes from the provider extension when
 * there is one, and is a PhpCSConfigurableForm otherwise. getConfiguration narrows a generic
 * configuration to the Code Sniffer type, and createFix returns an action that opens the Code
 * Sniffer settings.
 */
package com.jetbrains.php.tools.quality.phpcs;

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

public class PhpCSConfigurableList extends QualityToolConfigurableList<PhpCSConfiguration> {

  public static final String DISPLAY_NAME = "Code Sniffer";
  public static final String HELP_TOPIC = "reference.settings.php.codesniffer";

  @NonNls private static final String SUBJ_DISPLAY_NAME = "code_sniffer";

  public PhpCSConfigurableList(@NotNull Project project, @Nullable String initialElement) {
    super(project, PhpCSConfigurationManager.getInstance(project), () -> new PhpCSConfiguration(), new PhpNamedCloneableItemsListEditor.Cloner<PhpCSConfiguration>() {
      @Override
      @NotNull
      public PhpCSConfiguration cloneOf(@NotNull PhpCSConfiguration settings) {
        return settings.clone();
      }
    }, new PhpNamedCloneableItemsListEditor.ConfigurableFactory<PhpCSConfiguration>() {
      @NotNull
      @Override
      public UnnamedConfigurable createConfigurable(@NotNull PhpCSConfiguration item) {
        // The fallback form is used when no provider is registered and also when the provider
        // returns no form for this item.
        PhpCSConfigurationProvider provider = PhpCSConfigurationProvider.getInstances();
        if (provider != null) {
          QualityToolConfigurableForm form = provider.createConfigurationForm(project, item);
          if (form != null) {
            return form;
          }
        }

        return new PhpCSConfigurableForm(project, item);
      }
    }, initialElement);
    // Runs after the super call, because the base class must exist before its subject name can be
    // set.
    setSubjectDisplayName(SUBJ_DISPLAY_NAME);
  }

  @Nullable
  @Override
  protected QualityToolConfigurationProvider<PhpCSConfiguration> getConfigurationProvider() {
    return PhpCSConfigurationProvider.getInstances();
  }

  @Nullable
  @Override
  protected PhpCSConfiguration getConfiguration(@Nullable QualityToolConfiguration configuration) {
    // Returns null both for null and for configurations of another tool.
    return configuration instanceof PhpCSConfiguration ? (PhpCSConfiguration)configuration : null;
  }

  @NotNull
  public static Runnable createFix(@NotNull final Project project) {
    // Opens a fresh PhpCSConfigurable rather than this list instance, so the action only needs the
    // project.
    return () -> PhpUiUtil.editConfigurable(project, new PhpCSConfigurable(project));
  }

  @Override
  @Nls
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @Override
  public String getHelpTopic() {
    return HELP_TOPIC;
  }
}
