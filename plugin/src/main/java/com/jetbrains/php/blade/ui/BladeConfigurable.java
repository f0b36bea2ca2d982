/*
 * Settings page that edits the project's BladeInjectionMappingService through a BladeSettingsForm.
 * createComponent builds the form; isModified, apply and reset hand the project's service to it;
 * disposeUIResources drops it. While no form exists, those three methods do nothing and isModified
 * returns false.
 */
package com.jetbrains.php.blade.ui;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.blade.BladeBundle;
import com.jetbrains.php.blade.injection.BladeInjectionMappingService;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladeConfigurable implements SearchableConfigurable {

    private final Project myProject;
    /**
     * Null until createComponent runs and again after disposeUIResources, which is why each method
     * below checks it.
     */
    private BladeSettingsForm myForm;

    public BladeConfigurable(Project project) {
        myProject = project;
    }

    @NotNull
    @NonNls
    @Override
    public String getId() {
        return "Configurable.PHP.Blade";
    }

    @Nullable
    @Override
    public Runnable enableSearch(String option) {
        // Returns null, so no extra action runs when the page is opened from a search.
        return null;
    }

    @Nls
    @Override
    public String getDisplayName() {
        return BladeBundle.message("language.name");
    }

    @Nullable
    @Override
    public String getHelpTopic() {
        return "settings.php.blade";
    }

    @Nullable
    @Override
    public JComponent createComponent() {

        myForm = new BladeSettingsForm();
        return myForm.createComponent();
    }

    @Override
    public boolean isModified() {
        if (myForm == null) {
            return false;
        }
        // The service is looked up on every call rather than stored.
        return myForm.isModified(BladeInjectionMappingService.getInstance(myProject));
    }

    @Override
    public void apply() throws ConfigurationException {
        if (myForm != null) {
            myForm.apply(BladeInjectionMappingService.getInstance(myProject));
        }
    }

    @Override
    public void reset() {
        if (myForm != null) {
            myForm.reset(BladeInjectionMappingService.getInstance(myProject));
        }

    }

    @Override
    public void disposeUIResources() {
        myForm = null;
    }


}
