/*
 * Tree node for a key-to-value array entry: key and value are each read from their own wrapper
 * child. PHP visitors are sent to the general expression visit method.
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
  public ArrayHashElementImpl(ASTNode astNode) {
    super(astNode);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // There is no dedicated visit method here, so PHP visitors see this entry only as a plain
    // expression.
    if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpExpression(this);
    else visitor.visitElement(this);
  }

  @Nullable
  public PhpPsiElement getKey() {
    PsiElement element = findChildByType(PhpElementTypes.ARRAY_KEY);

    // The key is the first PSI child inside the ARRAY_KEY wrapper; a missing wrapper or an empty
    // one gives null.
    return element instanceof PhpPsiElement ? ((PhpPsiElement)element).getFirstPsiChild() : null;
  }

  @Nullable
  public PhpPsiElement getValue() {
    PsiElement element = findChildByType(PhpElementTypes.ARRAY_VALUE);

    // Same scheme as getKey, applied to the ARRAY_VALUE wrapper.
    return element instanceof PhpPsiElement ? ((PhpPsiElement)element).getFirstPsiChild() : null;
  }
}
