// Stand-in for the IDE platform's PsiMultiReference: the references that several providers give at one offset, as one.
package com.intellij.psi.impl.source.resolve.reference.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class PsiMultiReference implements PsiPolyVariantReference {
  private final PsiReference[] myReferences;
  private final PsiElement myElement;

  public PsiMultiReference(PsiReference @NotNull [] references, @NotNull PsiElement element) {
    myReferences = references;
    myElement = element;
  }

  public PsiReference @NotNull [] getReferences() {
    return myReferences.clone();
  }

  @Override
  public PsiElement getElement() {
    return myElement;
  }

  @Override
  public TextRange getRangeInElement() {
    return myReferences[0].getRangeInElement();
  }

  @Override
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    List<PsiElement> targets = new ArrayList<>();
    for (PsiReference reference : myReferences) {
      PsiElement target = reference.resolve();
      if (target != null) targets.add(target);
    }
    return PsiElementResolveResult.createResults(targets);
  }

  @Override
  public PsiElement resolve() {
    ResolveResult[] results = multiResolve(false);
    return results.length == 1 ? results[0].getElement() : null;
  }

  @Override
  public String getCanonicalText() {
    return myReferences[0].getCanonicalText();
  }

  @Override
  public PsiElement handleElementRename(String newElementName) {
    // Renaming and binding throw here, where the IDE's PsiMultiReference hands them to one of its
    // references.
    throw new IncorrectOperationException("handleElementRename");
  }

  @Override
  public PsiElement bindToElement(PsiElement element) {
    throw new IncorrectOperationException("bindToElement");
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    for (PsiReference reference : myReferences) {
      if (reference.isReferenceTo(element)) return true;
    }
    return false;
  }

  @Override
  public boolean isSoft() {
    return false;
  }
}
