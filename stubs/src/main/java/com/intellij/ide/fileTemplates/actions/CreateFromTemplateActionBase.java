// Stand-in for the IDE platform's CreateFromTemplateActionBase: starts the live template of a file just made from a template (no editor here).
package com.intellij.ide.fileTemplates.actions;

import com.intellij.psi.PsiFile;

public abstract class CreateFromTemplateActionBase {
  public static void startLiveTemplate(PsiFile file) {
  }
}
