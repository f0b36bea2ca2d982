// Stand-in for the IDE platform's CodeStyleAbstractPanel: the editing panel of a code style page (no UI here).
package com.intellij.application.options;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.PredefinedCodeStyle;

import javax.swing.JComponent;

public abstract class CodeStyleAbstractPanel {
  private final CodeStyleSettings mySettings;

  protected CodeStyleAbstractPanel() {
    this(null);
  }

  protected CodeStyleAbstractPanel(CodeStyleSettings settings) {
    mySettings = settings;
  }

  protected int getRightMargin() {
    return -1;
  }

  protected EditorHighlighter createHighlighter(EditorColorsScheme scheme) {
    return null;
  }

  protected FileType getFileType() {
    return null;
  }

  protected String getPreviewText() {
    return null;
  }

  protected String getTabTitle() {
    return null;
  }

  public Language getDefaultLanguage() {
    return null;
  }

  public JComponent getPanel() {
    return null;
  }

  public void apply(CodeStyleSettings settings) {
  }

  public boolean isModified(CodeStyleSettings settings) {
    return false;
  }

  protected void resetImpl(CodeStyleSettings settings) {
  }

  /** Shows the settings in the panel. */
  public final void reset(CodeStyleSettings settings) {
    resetImpl(settings);
  }

  /** Would show the code preview in the panel; there is none here. */
  protected void installPreviewPanel(javax.swing.JPanel previewPanel) {
  }

  /** Would refresh the preview when a control in the panel changes; there is none here. */
  protected void addPanelToWatch(java.awt.Component component) {
  }

  /** Would refresh the preview; there is none here. */
  protected void somethingChanged() {
  }

  /** Applies the style to the settings this panel edits, then reloads the panel from them. */
  public void applyPredefinedSettings(PredefinedCodeStyle codeStyle) {
    if (mySettings == null || codeStyle == null) return;
    codeStyle.apply(mySettings);
    resetImpl(mySettings);
  }
}
