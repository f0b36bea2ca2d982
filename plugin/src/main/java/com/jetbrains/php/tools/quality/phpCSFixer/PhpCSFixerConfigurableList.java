/*
 * Manages the list of PHP CS Fixer configurations for a project. The constructor gives the generic
 * base four things: the project's configuration manager, a factory for blank configurations, a
 * copier, and a factory that builds an edit form for each configuration. When the registered
 * provider supplies a form, that form is used; otherwise the default form is used.
 * getConfiguration narrows a generic setting to this tool's type, and createFix wraps opening the
 * settings page in a runnable.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolConfigurableForm;
import com.jetbrains.php.tools.quality.QualityToolConfigurableList;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;
import com.jetbrains.php.ui.PhpUiUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSFixerConfigurableList extends QualityToolConfigurableList<PhpCSFixerConfiguration> {

    public static final String HELP_TOPIC = "reference.settings.php.phpcsfixer";

    @NonNls private static final String SUBJ_DISPLAY_NAME = "php_cs_fixer";

    public PhpCSFixerConfigurableList(@NotNull final Project project, @Nullable final String configName) {
        super(project, PhpCSFixerConfigurationManager.getInstance(project),
                () -> new PhpCSFixerConfiguration(), (conf) -> conf.clone(), (conf) -> {
            // The provider is looked up each time a form is built, so it may be absent (null).
            final PhpCSFixerConfigurationProvider provider = PhpCSFixerConfigurationProvider.getInstances();
            if (provider != null) {
                final QualityToolConfigurableForm form = provider.createConfigurationForm(project, conf);
                if (form != null) {
                    return form;
                }
            }
            // Fallback when there is no provider or the provider returns no form for this
            // configuration.
            return new PhpCSFixerConfigurableForm<>(project, conf);
        }, configName);
        // This runs only after super returns, because a constructor cannot call instance methods
        // before the superclass call.
        setSubjectDisplayName(SUBJ_DISPLAY_NAME);
    }

    @Nullable
    @Override
    protected QualityToolConfigurationProvider<PhpCSFixerConfiguration> getConfigurationProvider() {
        return PhpCSFixerConfigurationProvider.getInstances();
    }

    @Nullable
    @Override
    protected PhpCSFixerConfiguration getConfiguration(@Nullable final QualityToolConfiguration configSettings) {
        // Yields null both for null input and for another tool's configuration type, so callers
        // must handle null.
        return (configSettings instanceof PhpCSFixerConfiguration ? (PhpCSFixerConfiguration)configSettings : null);
    }

    @Nls
    @Override
    public String getDisplayName() {
        return "PHP CS Fixer";
    }

    @Override
    public String getHelpTopic() {
        return HELP_TOPIC;
    }

    @NotNull
    public static Runnable createFix(@NotNull final Project project) {
        // Nothing opens until the runnable runs, and each run builds a fresh
        // PhpCSFixerConfigurable.
        return () -> PhpUiUtil.editConfigurable(project, new PhpCSFixerConfigurable(project));
    }
}
