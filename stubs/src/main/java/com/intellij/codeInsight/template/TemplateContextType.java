// Stand-in for the IDE platform's TemplateContextType: a kind of place where a live template may be expanded.
package com.intellij.codeInsight.template;

import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.psi.PsiFile;

public abstract class TemplateContextType {
  private final String myContextId;
  private final String myPresentableName;

  protected TemplateContextType(String presentableName) {
    this(presentableName, presentableName);
  }

  protected TemplateContextType(String contextId, String presentableName) {
    myContextId = contextId;
    myPresentableName = presentableName;
  }

  public String getContextId() {
    return myContextId;
  }

  public String getPresentableName() {
    return myPresentableName;
  }

  public boolean isInContext(PsiFile file, int offset) {
    return false;
  }

  public SyntaxHighlighter createHighlighter() {
    return null;
  }
}
