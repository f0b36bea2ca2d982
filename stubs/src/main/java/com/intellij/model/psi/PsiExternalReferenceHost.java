// Stand-in for the IDE platform's PsiExternalReferenceHost: an element that other plugins may add symbol references to.
package com.intellij.model.psi;

import com.intellij.psi.PsiElement;

public interface PsiExternalReferenceHost extends PsiElement {
}
