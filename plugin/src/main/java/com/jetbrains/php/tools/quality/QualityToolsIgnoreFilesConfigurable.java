/*
 * Base settings page for one quality tool's ignored files. Subclasses supply only the tool name,
 * which also forms the page's display name. The panel is built lazily on the first createComponent
 * call. Until then isModified reports false, and apply and reset do nothing.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings page listing the files one quality tool ignores; the list itself is shown and edited by
 * a {@link QualityToolBlackListPanel} over the tool's black list.
 */
public abstract class QualityToolsIgnoreFilesConfigurable implements SearchableConfigurable {
  private final QualityToolBlackList myBlackList;
  private final Project myProject;
  private QualityToolBlackListPanel myPanel;

  /**
   * The black list may be null; it is handed to the panel unchanged.
   */
  protected QualityToolsIgnoreFilesConfigurable(@Nullable QualityToolBlackList blackList, @NotNull Project project) {
    myBlackList = blackList;
    myProject = project;
  }

  @NotNull
  protected abstract String getQualityToolName();

  @NotNull
  protected Project getProject() {
    return myProject;
  }

  @Override
  public String getDisplayName() {
    // Example: the tool name "Laravel Pint" gives "Laravel Pint Ignored Files".
    return getQualityToolName() + " Ignored Files";
  }

  @Override
  public JComponent createComponent() {
    // The panel is created once and reused, so repeated calls return the same component and keep
    // any unapplied edits.
    if (myPanel == null) {
      myPanel = new QualityToolBlackListPanel(myBlackList);
    }
    return myPanel.getMainComponent();
  }

  @Override
  public boolean isModified() {
    return myPanel != null && myPanel.isModified();
  }

  @Override
  public void apply() throws ConfigurationException {
    if (myPanel != null) {
      myPanel.apply();
    }
  }

  @Override
  public void reset() {
    if (myPanel != null) {
      myPanel.reset();
    }
  }
}
