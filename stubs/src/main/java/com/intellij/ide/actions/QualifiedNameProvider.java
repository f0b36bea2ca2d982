// Stand-in for the IDE platform's QualifiedNameProvider: "Copy Reference" text for an element and the way back.
package com.intellij.ide.actions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public interface QualifiedNameProvider {
  PsiElement adjustElementToCopy(PsiElement element);

  String getQualifiedName(PsiElement element);

  PsiElement qualifiedNameToElement(String fqn, Project project);

  void insertQualifiedName(String fqn, PsiElement element, Editor editor, Project project);
}
