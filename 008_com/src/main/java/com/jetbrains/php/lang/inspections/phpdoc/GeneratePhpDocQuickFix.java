/*
 * Quick fix that inserts a generated PHPDoc comment above the declaration a problem points at,
 * picking the anchor from the token type of the reported element. applyFix maps an identifier, a
 * variable or a string literal to two elements: an anchor, from which PhpDocCommentGenerator
 * builds the comment, and an insertion target placed before it. When either lookup fails, nothing
 * is inserted.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.impl.ConstantImpl;

import org.jetbrains.annotations.NotNull;

public class GeneratePhpDocQuickFix implements LocalQuickFix {
  public static final GeneratePhpDocQuickFix INSTANCE = new GeneratePhpDocQuickFix();
  public static final String NAME = "Generate PHPDoc Comment";

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return NAME;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {

    // Insertion point; it stays null for unhandled token types, which ends the fix early.
    PsiElement semicolonBelonging = null;
    PsiElement anchor = null;

    ASTNode node = descriptor.getPsiElement().getNode();
    IElementType problemElementType = node.getElementType();

    // For a field or constant name, the parent is the Field or Constant, so it is lifted once more
    // to its enclosing declaration, which serves as both anchor and insertion point.
    if (problemElementType == PhpTokenTypes.IDENTIFIER) {
      anchor = descriptor.getPsiElement().getParent();
      if (anchor instanceof Field || anchor instanceof Constant) {
        anchor = anchor.getParent();
      }
      semicolonBelonging = anchor;
    }
    else if (problemElementType == PhpTokenTypes.VARIABLE) {
      // A variable token documents its nearest Field ancestor, but the comment goes before that
      // field's parent declaration.
      anchor = PhpPsiUtil.getParentByCondition(descriptor.getPsiElement(), true, Field.INSTANCEOF);
      if (anchor != null) {
        semicolonBelonging = anchor.getParent();
      }
    }
    else if (problemElementType == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE
             || problemElementType == PhpTokenTypes.STRING_LITERAL) {
      // A string literal documents its enclosing Constant, and the comment goes before the
      // surrounding const statement matched by CONST_STATEMENT_CONDITION.
      anchor = PhpPsiUtil.getParentByCondition(descriptor.getPsiElement(), true, Constant.INSTANCEOF);
      if (anchor != null) {
        semicolonBelonging = PhpPsiUtil.getParentByCondition(anchor, true, ConstantImpl.CONST_STATEMENT_CONDITION);
      }
    }

    // Covers both other token types and a missing Field, Constant or const statement ancestor.
    if (semicolonBelonging == null) {
      return;
    }

    // The generator receives the anchor, which for variables and literals is narrower than the
    // insertion target; a null result inserts nothing.
    PhpDocComment phpDoc = PhpDocCommentGenerator.constructDocComment(project, anchor);
    if (phpDoc != null) {
      PhpCodeEditUtil.insertDocCommentBefore(semicolonBelonging, phpDoc);
    }
  }
}
