// Stand-in for the IDE platform's DocumentationProviderEx: a documentation provider that may pick the element itself.
package com.intellij.lang.documentation;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public abstract class DocumentationProviderEx implements DocumentationProvider {
  public PsiElement getCustomDocumentationElement(Editor editor, PsiFile file, PsiElement contextElement) {
    return null;
  }
}
