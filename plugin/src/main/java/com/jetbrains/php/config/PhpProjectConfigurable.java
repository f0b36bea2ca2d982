/*
 * Adds a project-level "PHP" settings group whose child pages come from the
 * com.jetbrains.php.projectConfigurable extension point. Only children that implement
 * PhpProjectConfigurableMarker pass the inner filter, which is wrapped in a
 * PhpProjectConfigurableFilter for this project. The group's own page is a
 * PhpProjectConfigurableForm, created lazily in createComponent and bound to a Disposable.
 * isModified, apply and reset forward to that form, so they rely on createComponent having run
 * since the last disposeUIResources.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableEP;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.ex.ConfigurableFilter;
import com.intellij.openapi.options.ex.ConfigurablesGroupBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.php.ui.PhpUiUtil;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpProjectConfigurable extends ConfigurablesGroupBase implements SearchableConfigurable, Configurable.NoScroll {
  public final static ExtensionPointName<ConfigurableEP<Configurable>> PHP_PROJECT_CONFIGURABLES = ExtensionPointName.create(
    "com.jetbrains.php.projectConfigurable");

  private final Project myProject;
  private PhpProjectConfigurableForm myForm;
  /**
   * Parent for whatever the current form registers; it is replaced together with the form on each
   * disposeUIResources.
   */
  private com.intellij.openapi.Disposable myDisposable = Disposer.newDisposable();

  public PhpProjectConfigurable(@NotNull Project project) {
    super(project, PHP_PROJECT_CONFIGURABLES, false);
    myProject = project;
  }

  @Override
  protected ConfigurableFilter getConfigurableFilter() {
    return new PhpProjectConfigurableFilter(myProject, new ConfigurableFilter() {
      @Override
      public boolean isIncluded(Configurable each) {
        // A configurable is included only when it implements the marker interface; every other
        // type is dropped.
        return each instanceof PhpProjectConfigurableMarker;
      }
    });
  }

  @Override
  public String getShortName() {
    return getDisplayName();
  }

  @Override
  @Nls
  public String getDisplayName() {
    return "PHP";
  }

  @NotNull
  @Override
  public String getHelpTopic() {
    return "reference.webide.settings.project.settings.php";
  }

  @Override
  public JComponent createComponent() {
    // Repeated calls reuse the same form, so unsaved edits survive. A new form is built only on
    // the first call or after disposeUIResources has cleared it.
    if (myForm == null) {
      myForm = new PhpProjectConfigurableForm(myProject, false, myDisposable);
    }
    return myForm.getComponent();
  }

  /**
   * The form is null before createComponent and after disposeUIResources, so this and the two
   * methods below need the component to exist.
   */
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

  @Override
  public void disposeUIResources() {
    // A later createComponent makes a new form under a new disposable.
    Disposer.dispose(myDisposable);
    myDisposable = Disposer.newDisposable();
    // Clearing the form makes the next createComponent build a fresh one.
    myForm = null;
  }

  @NotNull
  @Override
  public String getId() {
    return getHelpTopic();
  }

  @Override
  public Runnable enableSearch(String option) {
    return null;
  }

  @NotNull
  public static Runnable createFix(@NotNull final Project project) {
    return new Runnable() {
      @Override
      public void run() {
        // Each run builds a fresh group for the project and passes it to
        // PhpUiUtil.editConfigurable.
        PhpUiUtil.editConfigurable(project, new PhpProjectConfigurable(project));
      }
    };
  }

  public void openPhpRuntimeTab(boolean openDefaultStubsPanel) {
    // A null extension is forwarded when none is given.
    openPhpRuntimeTab(openDefaultStubsPanel, null);
  }

  public void openPhpRuntimeTab(boolean openDefaultStubsPanel, @Nullable String extension) {
    // createComponent followed by reset makes the form exist and show the stored settings before
    // the tab is switched. Calling the form first would hit a null field.
    createComponent();
    reset();
    myForm.openPhpRuntimeTab(openDefaultStubsPanel, extension);
  }
}
