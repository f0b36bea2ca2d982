// Stand-in for the IDE platform's LevelChooserAction: a drop-down to pick a severity; tells the subclass what was chosen.
package com.intellij.profile.codeInspection.ui;

import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ex.ComboBoxAction;

import javax.swing.JComponent;

public abstract class LevelChooserAction extends ComboBoxAction {
  private final SeverityRegistrar mySeverityRegistrar;
  private HighlightSeverity myChosen;

  public LevelChooserAction(SeverityRegistrar severityRegistrar) {
    this(severityRegistrar, false);
  }

  /**
   * includeDoNotShow is ignored here, while the platform's action uses it to offer an extra
   * do-not-show choice.
   */
  public LevelChooserAction(SeverityRegistrar severityRegistrar, boolean includeDoNotShow) {
    mySeverityRegistrar = severityRegistrar;
  }

  protected abstract void onChosen(HighlightSeverity severity);

  /** The severities the registrar knows, highest first. */
  public static java.util.@org.jetbrains.annotations.NotNull List<HighlightSeverity> getSeverities(SeverityRegistrar registrar) {
    java.util.List<HighlightSeverity> result = new java.util.ArrayList<>();
    // Only these four built-in levels are checked, so custom severities are left out, unlike the
    // platform's.
    for (HighlightSeverity severity : new HighlightSeverity[]{
      HighlightSeverity.ERROR, HighlightSeverity.WARNING, HighlightSeverity.WEAK_WARNING, HighlightSeverity.INFORMATION}) {
      if (registrar.getSeverity(severity.getName()) != null) result.add(severity);
    }
    return result;
  }

  public void setChosen(HighlightSeverity severity) {
    myChosen = severity;
    getTemplatePresentation().setText(severity == null ? "" : severity.getName());
  }

  public JComponent createCustomComponent(Presentation presentation) {
    return createCustomComponent(presentation, "unknown");
  }

  @Override
  protected DefaultActionGroup createPopupActionGroup(JComponent button, DataContext context) {
    // The group is always empty here, so the popup never calls onChosen, while the platform's
    // popup lists one entry per severity.
    return new DefaultActionGroup();
  }
}
