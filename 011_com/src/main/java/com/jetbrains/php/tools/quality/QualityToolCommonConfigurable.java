/*
 * Settings page for PHP quality tools that wraps one external formatter panel and forwards the
 * page lifecycle calls to it, always passing the owning project. Reset, apply and the modified
 * check are all delegated to that panel. The project's external formatter configuration is
 * reported as the only persistent state behind the page.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.options.BackedByPersistentState;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;

import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class QualityToolCommonConfigurable implements SearchableConfigurable, BackedByPersistentState {
  /**
   * Identifier returned by getId; package-private, so other classes in this package can refer to
   * the page by it.
   */
  static final String ID = "settings.php.quality.tools";

  private final PhpExternalFormatterPanel myExternalFormatterPanel;
  private final Project myProject;

  public QualityToolCommonConfigurable(Project project) {
    myProject = project;
    // Built once in the constructor, so every later lifecycle call works on this same panel
    // instance.
    myExternalFormatterPanel = new PhpExternalFormatterPanel(project);
  }

  @ApiStatus.Internal
  @Override
  public @NotNull Collection<PersistentStateComponent<?>> getBackingComponents() {
    // The single-element list names the formatter configuration, which holds the state this page
    // edits.
    return List.of(QualityToolsExternalFormatterConfiguration.getInstance(myProject));
  }

  @Override
  public @Nullable JComponent createComponent() {
    return myExternalFormatterPanel.getPanel();
  }

  @Override
  public void reset() {
    myExternalFormatterPanel.reset(myProject);
  }

  @Override
  public void apply() throws ConfigurationException {
    myExternalFormatterPanel.apply(myProject);
  }

  @Override
  public boolean isModified() {
    return myExternalFormatterPanel.isModified(myProject);
  }

  @Override
  public @NotNull String getId() {
    return ID;
  }

  @Override
  public String getDisplayName() {
    return PhpBundle.message("configurable.QualityToolCommonConfigurable.display.name");
  }

  @Override
  public @Nullable String getHelpTopic() {
    return "reference.settings.php.qualitytools";
  }
}
