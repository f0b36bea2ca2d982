/*
 * Exposes the per-module App Engine settings panel as a project-level settings page, but only when
 * the project has exactly one module. With zero or several modules, or after disposal, every
 * method is a no-op: createComponent returns null, isModified returns false, and apply and reset
 * do nothing. The constructor builds the delegate once, and every later lifecycle call forwards to
 * it.
 */
package com.jetbrains.php.gae;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.platform.ModuleAttachProcessor;
import com.jetbrains.php.gae.facet.AppEnginePhpConfigurable;

import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppEnginePhpModulesConfigurable implements SearchableConfigurable {

    /**
     * Set only when the project had exactly one module at construction, and cleared by
     * disposeUIResources; each method checks it for null before delegating.
     */
    private AppEnginePhpConfigurable myModuleConfigurable;

    public AppEnginePhpModulesConfigurable(Project project) {
        List<Module> modules = ModuleAttachProcessor.getSortedModules(project);
        if (modules.size() == 1) {
            final Module module = modules.get(0);
            myModuleConfigurable = new AppEnginePhpConfigurable(module);
        }
    }

    @NotNull
    @Override
    public String getId() {
        // The fully qualified class name is used as the id, so it is unique to this class and
        // stays the same between sessions.
        return getClass().getName();
    }

    @Nullable
    @Override
    public Runnable enableSearch(String option) {
        return null;
    }

    @Nls
    @Override
    public String getDisplayName() {
        return "Google App Engine for PHP";
    }

    @Nullable
    @Override
    public String getHelpTopic() {
      return "reference.settings.php.gae.for.php";
    }

    @Nullable
    @Override
    public JComponent createComponent() {
        return myModuleConfigurable != null ? myModuleConfigurable.createComponent() : null;
    }

    @Override
    public boolean isModified() {
        return myModuleConfigurable != null && myModuleConfigurable.isModified();
    }

    @Override
    public void apply() throws ConfigurationException {
        if (myModuleConfigurable != null) {
            myModuleConfigurable.apply();
        }
    }

    @Override
    public void reset() {
        if (myModuleConfigurable != null) {
            myModuleConfigurable.reset();
        }
    }

    @Override
    public void disposeUIResources() {
        if (myModuleConfigurable != null) {
            myModuleConfigurable.disposeUIResources();
            // The delegate is not rebuilt after this, so a later createComponent on this instance
            // returns null.
            myModuleConfigurable = null;
        }
    }

}
