/*
 * PSI for the template name node: a named element whose name comes from its doc identifier token,
 * and which refuses renaming.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The template name node the @template tag parser closes (phpDocTemplate); its name is the doc identifier in it.
 */
public class PhpDocTemplateParameterImpl extends PhpNamedElementImpl<NamedStub> implements PhpDocTemplateParameter {
  public PhpDocTemplateParameterImpl(ASTNode node) {
    super(node);
  }

  /**
   * The template parser closes this node right after one identifier token, so this finds that
   * token; null if none is present.
   */
  @Override
  public @Nullable ASTNode getNameNode() {
    return getNode().findChildByType(PhpDocTokenTypes.DOC_IDENTIFIER);
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    // Any rename of the template name fails here instead of changing the text.
    throw new IncorrectOperationException("Renaming a template name is not supported");
  }
}
