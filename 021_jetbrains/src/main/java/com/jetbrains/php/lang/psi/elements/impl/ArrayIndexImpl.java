/*
 * Models the index part of a PHP array access as a reference that never resolves on its own. Local
 * and global resolution give empty sets, completion offers nothing, and rename and bind return
 * null. Its value is the first PHP child, which declaration processing searches before the
 * inherited walk. It reports one fixed signature.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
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
  public PsiElement getValue() {
    // Null when the index node has no PHP child.
    return this.getFirstPsiChild();
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor) visitor).visitPhpArrayIndex(this);
    else visitor.visitElement(this);
  }

  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState substitutor, PsiElement lastParent, @NotNull PsiElement place) {
    PsiElement value = getValue();
    // The child being climbed out of is not processed again, and a false result from the value
    // ends the search before the inherited step runs.
    if (value != lastParent && value != null) {
      if (!value.processDeclarations(processor, substitutor, null, place)) return false;
    }
    return super.processDeclarations(processor, substitutor, lastParent, place);
  }

  @NotNull
  public Set<? extends PhpNamedElement> resolveLocal() {
    return Collections.emptySet();
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    return Collections.emptySet();
  }

  @NotNull
  public String getSignature() {
    // Every array index reports this same constant signature, whatever it contains.
    return "#A";
  }

  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    return null;
  }

  public PsiElement bindToElement(@NotNull final PsiElement element) throws IncorrectOperationException {
    return null;
  }

  public boolean isReferenceTo(PsiElement element) {
    // Both tests must pass. The element must be an ArrayIndex equal to resolve(), and it must also
    // appear, compared by identity, among the multiResolve(false) results.
    if (!(element instanceof ArrayIndex) || !element.equals(resolve())) return false;

    ResolveResult[] resolveResults = multiResolve(false);

    for (ResolveResult resolveResult : resolveResults) {
      if (element == resolveResult.getElement()) {
        return true;
      }
    }

    return false;
  }

  @NotNull
  public Object[] getVariants() {
    return PhpCompletionUtil.EMPTY_ARRAY;
  }
}
