/*
 * The parameter element of a directive. It finds the directive it belongs to through its parent
 * and gives the raw text of its content token.
 */
package com.jetbrains.php.blade.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The parenthesized parameter of a directive; its content is injected as PHP the way the directive says.
 */
public class BladeDirectiveParameterPsiImpl extends BladeTranslatableElementImpl implements BladePsiDirectiveParameter {
  public BladeDirectiveParameterPsiImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable IElementType getDirectiveElementType() {
    PsiElement parent = getParent();
    // Null when the parent is not a directive.
    return parent instanceof BladePsiDirective directive ? directive.getDirectiveElementType() : null;
  }

  @Override
  public @Nullable String getParameterText() {
    // Null when no content token is present; only the first such child is read.
    ASTNode content = getNode().findChildByType(BladeTokenTypes.DIRECTIVE_PARAMETER_CONTENT);
    return content == null ? null : content.getText();
  }

  @Override
  public String toString() {
    return "BladeDirectiveParameter";
  }
}
