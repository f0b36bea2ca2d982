/*
 * PSI node for a PHP method call. It exposes the call's argument list and tells static calls from
 * instance calls by the presence of a scope-resolution token. It resolves the called name against
 * a given class and renames the call in place. Type inference for it is keyed by the METHOD
 * signature key.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class MethodReferenceImpl extends MemberReferenceImpl implements MethodReference {
  public MethodReferenceImpl(ASTNode node) {
    super(node);
  }

  /**
   * PHP-aware visitors get the typed callback, and any other visitor falls back to the generic
   * element visit.
   */
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) visitor).visitPhpMethodReference(this);
    } else {
      visitor.visitElement(this);
    }
  }

  public ParameterList getParameterList() {
    return PsiTreeUtil.getChildOfType(this, ParameterList.class);
  }

  @NotNull
  public PsiElement[] getParameters() {
    final ParameterList parameterList = getParameterList();
    // With no ParameterList child an empty array is returned instead of null, which keeps the
    // @NotNull contract.
    final PsiElement[] psiElements = parameterList != null ? parameterList.getParameters() : PsiElement.EMPTY_ARRAY;
    return psiElements;
  }

  public boolean isStatic() {
    // Static form is detected purely from syntax: a call written with '::' has a SCOPE_RESOLUTION
    // child, while a '->' call has none.
    return findChildByType(PhpTokenTypes.SCOPE_RESOLUTION) != null;
  }

  public Set<PhpNamedElement> resolveMember(@NotNull final PhpClass klass, boolean localOnly) {
    if (localOnly) {
      // Only a method declared in klass itself is looked up, by the name from getNameCS, and the
      // lookup result is wrapped as is.
      return Collections.<PhpNamedElement>singleton(klass.findOwnMethodByName(getNameCS()));
    } else {
      final THashSet<PhpNamedElement> result = new THashSet<PhpNamedElement>();
      Method methodByName = klass.findMethodByName(getNameCS());
      // Inherited methods are allowed here, but a match with no containing class, or whose
      // containing class PhpLangUtil.isObject accepts, is dropped and the set stays empty.
      if (methodByName != null && methodByName.getContainingClass() != null && !PhpLangUtil.isObject(methodByName.getContainingClass())) {
        result.add(methodByName);
      }

      return result;
    }
  }

  public PsiElement handleElementRename(final String newElementName) throws IncorrectOperationException {
    final ASTNode nameNode = this.getNameNode();
    if (null != nameNode) {
      // Nothing changes when PhpLangUtil counts the current name as a new-style constructor, or
      // when it already equals the new name, so renaming to the same name leaves the tree
      // untouched.
      if (!PhpLangUtil.isNewStyleConstructor(getName()) && !getName().equals(newElementName)) {
        // A throwaway constant reference is built from the new name only to borrow its name token,
        // which then takes the old token's place under the same parent.
        final ConstantReference constantRef = PhpPsiElementFactory.createConstantReference(getProject(), newElementName);

        nameNode.getTreeParent().replaceChild(nameNode, constantRef.getNameNode());
      }
    }
    return this;
  }

  @Override
  protected PhpTypeSignatureKey getTypeSignatureKey() {
    return PhpTypeSignatureKey.METHOD;
  }
}
