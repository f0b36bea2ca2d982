/*
 * Adapts the PHP project settings form to the IDE settings framework. The form is created lazily
 * on the first createComponent call and then reused. isModified, apply and reset only forward to
 * it, so they rely on createComponent having run first. openPhpRuntimeTab and createFix let other
 * code open this page directly, either at the runtime tab or through a settings dialog.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.ui.PhpUiUtil;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpProjectConfigurable implements SearchableConfigurable, Configurable.NoScroll {
  private PhpProjectConfigurableForm myForm;
  private final Project myProject;

  public PhpProjectConfigurable(@NotNull Project project) {
    myProject = project;
  }

  @Override
  @Nls
  public String getDisplayName() {
    return "PHP";
  }

  @Override
  @NotNull
  public String getHelpTopic() {
    return "reference.webide.settings.project.settings.php";
  }

  @Override
  public JComponent createComponent() {
    // Keeps one form per instance, so repeated calls return the same component and pending edits
    // are kept.
    if (myForm == null) {
      myForm = new PhpProjectConfigurableForm(myProject, false);
    }
    return myForm.getComponent();
  }

  @Override
  public boolean isModified() {
    return myForm.isModified();
  }

  @Override
  public void apply() throws ConfigurationException {
    myForm.apply();
  }

  @Override
  public void reset() {
    myForm.reset();
  }

  @NotNull
  @Override
  public String getId() {
    return getHelpTopic();
  }

  public void openPhpRuntimeTab(boolean openDefaultStubsPanel) {
    openPhpRuntimeTab(openDefaultStubsPanel, null);
  }

  public void openPhpRuntimeTab(boolean openDefaultStubsPanel, @Nullable String extension) {
    // Makes sure the form exists and shows the stored settings before the tab is switched, since a
    // caller may reach this without going through the settings dialog.
    createComponent();
    reset();
    myForm.openPhpRuntimeTab(openDefaultStubsPanel, extension);
  }

  @NotNull
  public static Runnable createFix(@NotNull Project project) {
    // Each run builds a fresh configurable, so no form state is shared between invocations.
    return () -> PhpUiUtil.editConfigurable(project, new PhpProjectConfigurable(project));
  }
}
