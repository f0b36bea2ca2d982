/*
 * Computes the span of source text the platform shows for an element's implementation. The start
 * moves back to the element's doc comment when it has one. The end grows to the nearest enclosing
 * assignment or doc comment, and a doc block is further extended to the statement after it when
 * that statement assigns to this very element.
 */
package com.jetbrains.php;

import com.intellij.codeInsight.hint.ImplementationTextSelectioner;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpImplementationTextSelectioner implements ImplementationTextSelectioner {

  @Override
  public int getTextStartOffset(@NotNull PsiElement element) {
    // Default start is the element's own start, used for unnamed elements and for named ones
    // without a doc comment.
    int textStart = element.getTextRange().getStartOffset();
    if (element instanceof PhpNamedElement) {
      // Only named elements are asked for a doc comment; when one exists the range begins at the
      // comment, so the docs appear above the code.
      PhpDocComment comment = ((PhpNamedElement) element).getDocComment();
      if (comment != null) {
        textStart = comment.getTextRange().getStartOffset();
      }
    }
    return textStart;
  }

  @Override
  public int getTextEndOffset(@NotNull PsiElement element) {
    // Remains null when no matching ancestor is found, which makes the method fall back to the
    // element's own end offset.
    PsiElement commentOrAssignment = null;
    if (element instanceof PhpNamedElement) {
      // check DocBlock
      commentOrAssignment = PhpPsiUtil.getParentByCondition(
        element,
        e -> PhpPsiUtil.isOfType(e, PhpElementTypes.ASSIGNMENT_EXPRESSION)
             || PhpPsiUtil.isOfType(e, PhpDocElementTypes.DOC_COMMENT));
    }

    // PHPDocBlock followed by a statement assigning to the element
    if (PhpPsiUtil.isOfType(commentOrAssignment, PhpDocElementTypes.DOC_COMMENT)) {
      PhpDocComment comment = (PhpDocComment) commentOrAssignment;
      // A doc comment ancestor means the element sits inside a doc block, so the next
      // non-whitespace sibling is checked for the statement the block documents.
      PsiElement sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(comment, true);
      if (sibling instanceof Statement) {
        Statement stmt = (Statement) sibling;
        Collection<AssignmentExpression>
          assignmentExpression = PsiTreeUtil.findChildrenOfType(stmt, AssignmentExpression.class);
        // The loop does not stop at the first match; every assignment whose variable resolves to
        // this element sets the same statement, so the result is the same either way.
        for (AssignmentExpression it : assignmentExpression) {
          PsiElement var = it.getVariable();
          if (var != null) {
            PsiReference reference = var.getReference();
            // Compares by identity with the resolved target, so only assignments to this exact
            // element extend the range to the whole statement.
            if (reference != null && element == reference.resolve()) {
              commentOrAssignment = stmt;
            }
          }
        }
      }
    }

    // For a doc block followed by an assignment to the element, this yields the end of that
    // statement; otherwise it yields the end of the doc comment or assignment that was found.
    return commentOrAssignment != null
           ? commentOrAssignment.getTextRange().getEndOffset()
           : element.getTextRange().getEndOffset();
  }
}
