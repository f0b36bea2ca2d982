/*
 * Lists PHP_CodeSniffer configurations in the settings UI by filling in the shared list base. The
 * base receives the per-project manager, a no-argument constructor for added entries, a clone
 * function for copies and a form factory. The factory uses the registered provider's form when one
 * exists and otherwise uses the built-in form. createFix defers opening this page behind a
 * Runnable.
 */
package com.jetbrains.php.tools.quality.phpcs;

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

public class PhpCSConfigurableList extends QualityToolConfigurableList<PhpCSConfiguration> {
  @NonNls private static final String SUBJ_DISPLAY_NAME = "code_sniffer";
  public static final String HELP_TOPIC = "reference.settings.php.codesniffer";

  public PhpCSConfigurableList(@NotNull Project project, @Nullable String selectedId) {
    super(project,
          PhpCSConfigurationManager.getInstance(project),
          PhpCSConfiguration::new,
          PhpCSConfiguration::clone,
          configuration -> {
            // The provider may be absent, giving null, or it may return a null form; both cases
            // fall through to the default PhpCSConfigurableForm.
            PhpCSConfigurationProvider provider = PhpCSConfigurationProvider.getInstances();
            if (provider != null) {
              QualityToolConfigurableForm configurableForm = provider.createConfigurationForm(project, configuration);
              if (configurableForm != null) {
                return configurableForm;
              }
            }

            return new PhpCSConfigurableForm<>(project, configuration);
          },
          selectedId);

    // Stores the non-localized subject key on the base after super completes, separate from the
    // "PHP_CodeSniffer" title that getDisplayName returns.
    setSubjectDisplayName(SUBJ_DISPLAY_NAME);
  }

  @Nls
  @Override
  public String getDisplayName() {
    return "PHP_CodeSniffer";
  }

  @Override
  public String getHelpTopic() {
    return HELP_TOPIC;
  }

  @Nullable
  @Override
  protected QualityToolConfigurationProvider<PhpCSConfiguration> getConfigurationProvider() {
    return PhpCSConfigurationProvider.getInstances();
  }

  @Nullable
  @Override
  protected PhpCSConfiguration getConfiguration(@Nullable QualityToolConfiguration configuration) {
    // tryCast gives null for a null argument or for any configuration that is not a
    // PhpCSConfiguration, so mismatched types surface as null rather than as an exception.
    return ObjectUtils.tryCast(configuration, PhpCSConfiguration.class);
  }

  @NotNull
  public static Runnable createFix(@NotNull Project project) {
    // Builds a new PhpCSConfigurable only when the Runnable runs, so each invocation opens a fresh
    // editor.
    return () -> PhpUiUtil.editConfigurable(project, new PhpCSConfigurable(project));
  }
}
