package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.Declare;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A declare statement: its directives (name = value) stand as DECLARE_DIRECTIVE children, as the parser builds them.
 */
public class DeclareImpl extends StatementImpl implements Declare {
  public DeclareImpl(ASTNode node) {
    super(node);
  }

  /**
   * The name of each directive, in the order written.
   */
  public static @NotNull List<PsiElement> getDirectivesNames(@NotNull Declare declare) {
    List<PsiElement> names = new ArrayList<>();
    for (ASTNode directive : declare.getNode().getChildren(null)) {
      if (directive.getElementType() != PhpElementTypes.DECLARE_DIRECTIVE) continue;
      ASTNode name = directive.findChildByType(PhpTokenTypes.IDENTIFIER);
      if (name != null) names.add(name.getPsi());
    }
    return names;
  }

  /**
   * The strict_types directive (name and value), or null; PHP reads directive names in any letter case.
   */
  public static @Nullable PsiElement getStrictTypesDirective(@NotNull Declare declare) {
    for (PsiElement name : getDirectivesNames(declare)) {
      if ("strict_types".equalsIgnoreCase(name.getText())) return name.getParent();
    }
    return null;
  }
}
