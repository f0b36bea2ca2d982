/*
 * Inserts a generated PhpDoc comment above the function or method around the caret. isAvailable
 * and invoke both use getFunction to find that function and getBeforeElement to find the insertion
 * point. The action is offered only when no PhpDoc comment already sits before that point. invoke
 * builds the comment with PhpDocCommentGenerator, inserts it, and moves the caret to the returned
 * marker range.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.actions.generation.PhpGeneratePhpDocBlocksAction;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocMethodImpl;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;

import org.jetbrains.annotations.NotNull;

public class PhpGenerateDocBlockIntention extends PsiElementBaseIntentionAction {
  public static final String NAME = PhpBundle.message("intention.generate.phpdoc");

  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final Function function = getFunction(element);
    // This runs before the null check, so function may still be null here; the result is used only
    // when both values are non-null.
    final PhpDocComment docComment = PhpDocCommentGenerator.constructDocComment(project, function, true);
    if (function != null && docComment != null) {
      // The comment goes before this element, not necessarily before the function node itself;
      // with no such element nothing is inserted.
      final PsiElement beforeElement = PhpGeneratePhpDocBlocksAction.PhpGeneratePhpDocBlocksActionHandler.getBeforeElement(function);
      if (beforeElement != null) {
        final TextRange marker = PhpCodeEditUtil.insertDocCommentBeforeAndGetTextRange(beforeElement, docComment);
        // Editor may be null, for example when invoked without an open editor, so caret placement
        // is optional while insertion still happens.
        if (editor != null) {
          PhpDocCommentGenerator.tryMoveCaretOnMarker(editor, marker);
        }
      }
    }
  }

  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    final Function function = getFunction(element);
    if (function != null) {
      final PsiElement beforeElement = PhpGeneratePhpDocBlocksAction.PhpGeneratePhpDocBlocksActionHandler.getBeforeElement(function);
      if (beforeElement != null) {
        // A PhpDoc comment just before the insertion point, ignoring whitespace, means one already
        // exists, so the action is hidden.
        if (!(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(beforeElement, true) instanceof PhpDocComment)) {
          // The text is set here as a side effect, so getText reflects NAME only after a
          // successful availability check.
          setText(NAME);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Walks up to the nearest Function ancestor but skips PhpDocMethodImpl nodes, which belong to
   * the PhpDoc PSI, so only real code functions qualify; returns null if none encloses the
   * element.
   */
  private static Function getFunction(PsiElement element) {
    return (Function)PhpPsiUtil.getParentByCondition(element, new Condition<PsiElement>() {
      public boolean value(PsiElement psiElement) {
        return psiElement instanceof Function && !(psiElement instanceof PhpDocMethodImpl) ;
      }
    });
  }

  @NotNull
  public String getFamilyName() {
    return NAME;
  }
}
