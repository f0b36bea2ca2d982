// Stand-in for the IDE platform's LocalInspectionTool: an inspection that checks one file.
package com.intellij.codeInspection;

import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.psi.PsiElementVisitor;

import javax.swing.JComponent;

import org.jdom.Element;

public abstract class LocalInspectionTool {
  public String getGroupDisplayName() {
    return "";
  }

  public String[] getGroupPath() {
    return new String[]{getGroupDisplayName()};
  }

  public String getDisplayName() {
    return getShortName();
  }

  /** The id that suppression comments name: the short name. */
  public String getID() {
    return getShortName();
  }

  /** The class name without the "Inspection" ending. */
  public String getShortName() {
    String name = getClass().getSimpleName();
    return name.endsWith("Inspection") ? name.substring(0, name.length() - "Inspection".length()) : name;
  }

  public boolean isEnabledByDefault() {
    return false;
  }

  /** Whether the inspection runs on the file at all; the IDE skips it where not. */
  public boolean isAvailableForFile(com.intellij.psi.PsiFile file) {
    return true;
  }

  public PsiElementVisitor buildVisitor(ProblemsHolder holder, boolean isOnTheFly) {
    return PsiElementVisitor.EMPTY_VISITOR;
  }

  public JComponent createOptionsPanel() {
    return null;
  }

  /** Reads the options the profile stores for the tool (its public option fields, as <option name value>). */
  public void readSettings(Element node) throws InvalidDataException {
    com.intellij.util.xmlb.XmlSerializer.deserializeInto(this, node);
  }

  public void writeSettings(Element node) throws WriteExternalException {
  }

  /** The options the inspection offers; none unless it declares some. */
  public @org.jetbrains.annotations.NotNull com.intellij.codeInspection.options.OptPane getOptionsPane() {
    return com.intellij.codeInspection.options.OptPane.pane();
  }

  /** How the inspection's problems show by default. */
  public @org.jetbrains.annotations.NotNull com.intellij.codeHighlighting.HighlightDisplayLevel getDefaultLevel() {
    return com.intellij.codeHighlighting.HighlightDisplayLevel.WARNING;
  }
}
