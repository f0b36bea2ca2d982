/*
 * A PHP settings page for one project, which builds its form lazily on the first createComponent
 * call and hands isModified, apply and reset on to that form. Before the form exists, those three
 * calls do nothing and isModified reports false. getBackingComponents names the persistent state
 * components whose stored data the page edits. focusOn and openPhpRuntimeTab create the form and
 * reload it before switching to a tab. One Disposable, given to the form at construction, is
 * released in disposeUIResources.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.options.BackedByPersistentState;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpProjectConfigurable implements SearchableConfigurable, BackedByPersistentState {
  public static final String ID = "reference.webide.settings.project.settings.php";
  private final Project myProject;
  private PhpProjectConfigurableForm myForm;
  /**
   * Passed to the form when it is created, so whatever the form registers on it is released in
   * disposeUIResources.
   */
  private final Disposable myDisposable = Disposer.newDisposable();

  public PhpProjectConfigurable(final @NotNull Project project) {
    myProject = project;
  }

  @ApiStatus.Internal
  @Override
  public @NotNull Collection<PersistentStateComponent<?>> getBackingComponents() {
    // The result is an immutable list of four state components: the shared, runtime, analysis and
    // custom-format-function configurations.
    return List.of(
      myProject.getService(PhpProjectSharedConfiguration.class),
      PhpRuntimeConfiguration.getInstance(myProject),
      PhpAnalysisConfiguration.getInstance(myProject),
      PhpCustomFormatFunctionsConfiguration.getInstance(myProject)
    );
  }

  @Override
  public @Nls String getDisplayName() {
    return PhpBundle.message("configurable.PhpProjectConfigurable.display.name");
  }

  @Override
  public @NotNull String getHelpTopic() {
    return ID;
  }

  @Override
  public JComponent createComponent() {
    return getForm().getComponent();
  }

  @Override
  public boolean isModified() {
    // Returns false while no form exists, so a page that was never shown never counts as changed.
    return myForm != null && myForm.isModified();
  }

  @Override
  public void apply() throws ConfigurationException {
    if (myForm != null) {
      myForm.apply();
    }
  }

  @Override
  public void reset() {
    if (myForm != null) {
      myForm.reset();
    }
  }

  @Override
  public @NotNull String getId() {
    return getHelpTopic();
  }

  public void focusOn(@Nls @NotNull String label) {
    // createComponent ensures myForm is non-null and reset loads the stored values before openTab;
    // calling openTab first would fail on a null form.
    createComponent();
    reset();
    myForm.openTab(label);
  }

  public void openPhpRuntimeTab(boolean openDefaultStubsPanel) {
    openPhpRuntimeTab(openDefaultStubsPanel, null);
  }

  public void openPhpRuntimeTab(boolean openDefaultStubsPanel, @Nullable String extension) {
    createComponent();
    reset();
    myForm.openPhpRuntimeTab(openDefaultStubsPanel, extension);
  }

  private PhpProjectConfigurableForm getForm() {
    if (myForm == null) {
      // Created on the first call only; later calls, including the implicit ones from focusOn and
      // openPhpRuntimeTab, reuse this instance.
      myForm = new PhpProjectConfigurableForm(myProject, false, myDisposable);
    }
    return myForm;
  }

  @Override
  public void disposeUIResources() {
    Disposer.dispose(myDisposable);
  }

  public static @NotNull Runnable createFix(@NotNull Project project) {
    // Each run opens a new configurable instance for the given project in the settings editor.
    return () ->
      PhpUiUtil.editConfigurable(project, new PhpProjectConfigurable(project));
  }
}
