package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConcatenationExpressionImpl extends BinaryExpressionImpl implements ConcatenationExpression {

  public ConcatenationExpressionImpl(ASTNode astNode) {
    super(astNode);
  }

  @Override
  public @NotNull PsiReference[] getReferences() {
    final PhpPsiElement constantReference = getChildConstantReference();
    // a concatenation starting with __DIR__ is treated as a file path
    if (constantReference != null && "__DIR__".equals(constantReference.getName())) {
      // The whole concatenation is passed as both element and source, so path references span all
      // parts after the __DIR__ prefix.
      return PhpFilePathUtils.getReferences(this, this);
    }
    // Any other first constant, or none, keeps the default references, with those the registered contributors give
    // (e.g. a path built from a WordPress directory call).
    return ArrayUtil.mergeArrays(super.getReferences(), ReferenceProvidersRegistry.getReferencesFromProviders(this));
  }

  // descends along first children until a constant reference is found
  private @Nullable PhpPsiElement getChildConstantReference() {
    PhpPsiElement child = getFirstPsiChild();

    while (child != null) {
      if (child instanceof ConstantReference) {
        return child;
      }
      // Descends only along first children, so a constant inside a right operand is never found; a
      // left operand that is itself a concatenation is searched in turn.
      child = child.getFirstPsiChild();
    }

    return null;
  }
}
