/*
 * Provides the Code Sniffer settings page, which lets the user pick one tool configuration for the
 * project. The overrides read the stored choice, check a candidate, and save a new choice, all
 * through PhpCSProjectConfiguration. The combo box is a PhpCSConfigurationComboBox for this
 * project.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.tools.quality.QualityToolConfigurationComboBox;
import com.jetbrains.php.tools.quality.QualityToolProjectConfigurableForm;
import com.jetbrains.php.tools.quality.QualityToolValidationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSConfigurable extends QualityToolProjectConfigurableForm implements Configurable.NoScroll {
    public PhpCSConfigurable(@NotNull final Project project) {
        super(project, PhpCSBlackList.getInstance(project));
    }

    @Override
    @Nls
    public String getDisplayName() {
        return "Code Sniffer";
    }

    @Override
    public String getHelpTopic() {
        return "reference.settings.php.codesniffer";
    }

    @NotNull
    public String getId() {
        return PhpCSConfigurable.class.getName();
    }

    @Override
    protected void updateSelectedConfiguration(@Nullable final String newConfigurationId) {
        PhpCSProjectConfiguration projectConfiguration = PhpCSProjectConfiguration.getInstance(myProject);
        // A null id never clears the stored choice, and an unchanged id is not written again.
        if (newConfigurationId != null && !StringUtil.equals(newConfigurationId, projectConfiguration.getSelectedConfigurationId())) {
            projectConfiguration.setSelectedConfigurationId(newConfigurationId);
        }
    }

    @Nullable
    @Override
    protected String getSavedSelectedConfigurationId() {
        return PhpCSProjectConfiguration.getInstance(myProject).getSelectedConfigurationId();
    }

    @Nullable
    @Override
    protected String validate(@Nullable String configuration) {
        try {
            // Only whether the lookup throws matters here, since the configuration it finds is
            // discarded.
            PhpCSProjectConfiguration.getInstance(myProject).findConfiguration(myProject, configuration);
        }
        catch (QualityToolValidationException e) {
            // The exception's message is returned as the error text.
            return e.getMessage();
        }
        // Null means the configuration passed validation.
        return null;
    }

    @NotNull
    @Override
    protected QualityToolConfigurationComboBox createConfigurationComboBox() {
        return new PhpCSConfigurationComboBox(myProject);
    }
}
