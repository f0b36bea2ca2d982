// Stand-in for the IDE platform's InlineOptionsDialog: asks whether to inline all usages or this one, and whether to keep the declaration
// (nobody is asked here: all usages are inlined and the declaration is removed, the choices the dialog starts with).
package com.intellij.refactoring.inline;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.ui.RefactoringDialog;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class InlineOptionsDialog extends RefactoringDialog {
  protected boolean myInvokedOnReference;
  protected final PsiElement myElement;

  protected InlineOptionsDialog(@NotNull Project project, boolean canBeParent, PsiElement element) {
    super(project, canBeParent);
    myElement = element;
  }

  protected abstract String getNameLabelText();

  protected abstract String getBorderTitle();

  protected abstract String getInlineAllText();

  protected abstract String getInlineThisText();

  protected abstract boolean isInlineThis();

  protected String getKeepTheDeclarationText() {
    return "Inline all and keep the declaration";
  }

  public boolean isInlineThisOnly() {
    return myInvokedOnReference && isInlineThis();
  }

  public boolean isKeepTheDeclaration() {
    return false;
  }

  @Override
  protected JComponent createCenterPanel() {
    return new JPanel();
  }
}
