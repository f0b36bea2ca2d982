/*
 * Represents one `key => value` entry of an array literal. It reads the key and the value from
 * their wrapper children and passes PHP visitors to the generic visitPhpExpression.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArrayHashElementImpl extends PhpExpressionImpl implements ArrayHashElement {
  public ArrayHashElementImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpExpression(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  @Nullable
  public PhpPsiElement getKey() {
    // The key sits inside an ARRAY_KEY wrapper, so the expression returned is that wrapper's first
    // PSI child.
    final PsiElement result = findChildByType(PhpElementTypes.ARRAY_KEY);

    // Returns null when the entry has no key wrapper, as for an entry without `=>`, or when the
    // wrapper is not a PHP PSI element.
    return result instanceof PhpPsiElement ? ((PhpPsiElement)result).getFirstPsiChild() : null;
  }

  @Override
  @Nullable
  public PhpPsiElement getValue() {
    final PsiElement result = findChildByType(PhpElementTypes.ARRAY_VALUE);

    // Mirrors getKey, using the ARRAY_VALUE wrapper.
    return result instanceof PhpPsiElement ? ((PhpPsiElement)result).getFirstPsiChild() : null;
  }
}
