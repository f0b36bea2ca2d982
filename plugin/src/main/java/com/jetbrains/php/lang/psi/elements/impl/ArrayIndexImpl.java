/*
 * Tree node for the bracketed index of an array access, treated as a reference that resolves to no
 * named element locally or globally. Its type comes from local code insight, and its signature is
 * a fixed string. Rename and bind return null, and isReferenceTo accepts only another index that
 * matches the resolve results.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArrayIndexImpl extends PhpReferenceImpl implements ArrayIndex {
  public ArrayIndexImpl(ASTNode node) {
    super(node);
  }

  @Nullable
  public PhpPsiElement getValue() {
    // The value is the first PSI child inside the brackets, or null when the brackets are empty.
    return getFirstPsiChild();
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpArrayIndex(this);
    else visitor.visitElement(this);
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveLocal() {
    // Local resolution always yields an empty collection.
    Set set = Collections.emptySet();
    return set;
  }

  @NotNull
  @Override
  public PhpType resolveLocalType() {
    // The type is worked out by PhpCodeInsightUtil from this element's local context.
    return PhpCodeInsightUtil.getLocalType(this);
  }

    @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean localOnly) {
    // Global resolution is empty too, whatever localOnly says.
    Set set = Collections.emptySet();
    return set;
  }

  @NotNull
  public String getSignature() {
    // Every index returns the same signature, "#A".
    return "#" + "A";
  }

  /**
   * Returns null and changes nothing.
   */
  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    return null;
  }

  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    return null;
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    // Three checks must all pass: the target is an ArrayIndex, it equals the single resolve()
    // result, and it is the identical object in one of the multiResolve results.
    if(!(element instanceof ArrayIndex)) return false;
    if(!element.equals(resolve())) return false;
    ResolveResult[] results = multiResolve(false);
    for(ResolveResult result : results) {
      if(element == result.getElement()) {
        return true;
      }
    }
    return false;
  }


}
