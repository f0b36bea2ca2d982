/*
 * Implements the PSI element for a PHP method call, giving the called name, its arguments and
 * lookup of the target method in a given class. The name node is any child token that is an
 * identifier or a keyword. Resolution returns at most one method. Visitors that are not
 * PHP-specific get the generic `visitElement` callback.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MethodReferenceImpl extends MemberReferenceImpl implements MethodReference {
  public MethodReferenceImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpMethodReference(this);
    else visitor.visitElement(this);
  }

  public ParameterList getParameterList() {
    return (ParameterList) PhpPsiUtil.getChildByCondition(this, ParameterList.INSTANCEOF);
  }

  @Nullable
  public ASTNode getNameNode() {
    // Matches the first child that is an identifier or any keyword, so calls to methods whose
    // names are keywords still have a name node.
    return getNode().findChildByType(NN);
  }

  @NotNull
  public PsiElement[] getParameters() {
    final ParameterList list = getParameterList();
    // With no argument list, an empty array is returned instead of null.
    final PsiElement[] elements = list != null ? list.getParameters() : PsiElement.EMPTY_ARRAY;
    return elements;
  }

  @Override
  public Set<PhpNamedElement> resolveMember(@NotNull PhpClass clazz, boolean ownOnly) {
    // search method by name inside given class, do not input inherited methods
    if (ownOnly) {
      // With `ownOnly`, only methods declared in the class itself are found; inherited ones give
      // an empty set.
      final Method method = clazz.findOwnMethodByName(getNameCS());
      return method != null ? Collections.<PhpNamedElement>singleton(method) : Collections.<PhpNamedElement>emptySet();
    }

    // This lookup can return an inherited method. The method is then rejected when it has no
    // containing class or when that class is the one PhpLangUtil.isObject recognizes.
    final Method method = clazz.findMethodByName(getNameCS());
    final PhpClass containingClass;
    return method != null && (containingClass = method.getContainingClass()) != null && !PhpLangUtil.isObject(containingClass) ?
           Collections.<PhpNamedElement>singleton(method) : Collections.<PhpNamedElement>emptySet();
  }

  private static final TokenSet NN = TokenSet.orSet(PhpTokenTypes.tsKEYWORDS, TokenSet.create(PhpTokenTypes.IDENTIFIER));

  @Override
  protected PhpTypeSignatureKey getTypeSignatureKey() {
    return PhpTypeSignatureKey.METHOD;
  }
}
