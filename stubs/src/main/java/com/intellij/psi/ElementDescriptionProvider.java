// Stand-in for the IDE platform's ElementDescriptionProvider: describes an element for one place (null: ask others).
package com.intellij.psi;

public interface ElementDescriptionProvider {
  String getElementDescription(PsiElement element, ElementDescriptionLocation location);
}
