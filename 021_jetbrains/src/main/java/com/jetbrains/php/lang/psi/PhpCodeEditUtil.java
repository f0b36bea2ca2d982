package com.jetbrains.php.lang.psi;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.impl.ParenthesizedExpression;

import org.jetbrains.annotations.NotNull;

/**
 * This class is intended to change the code it has some specific code edit methods
 * Warning! Methods are used without priorly perforimg any checks.
 *
 */
public class PhpCodeEditUtil {
  private PhpCodeEditUtil() {
  }

  /**
   * Puts statement before first ancestor <tt>Statement</tt> of <tt>point</tt> and returns added statement.
   * All the actions are performed on copy of <tt>statement</tt> argument.
   *
   * @param point      Place to put the statement
   * @param statement  the statement to put
   * @return added statement
   */
  @NotNull
  public static Statement putStatementBefore(@NotNull PsiElement point, @NotNull Statement statement) {
    // Non-strict lookup, so a point that is itself a Statement becomes the anchor.
    PsiElement anchor = PsiTreeUtil.getParentOfType(point, Statement.class, false);
    // A case label is no place to insert before, so climb strictly to the statement that encloses
    // it.
    if (anchor instanceof PhpCase) {
      anchor = PsiTreeUtil.getParentOfType(anchor, Statement.class, true);
    }

    // Inside a block, narrow the anchor to the block's direct child that contains the point, so
    // the new statement lands inside the block.
    if (anchor instanceof GroupStatement) {
      anchor = PhpPsiUtil.findChildAncestor(anchor, point);
    }

    // Precondition: the point must lie within some Statement.
    assert anchor != null;
    PsiElement parent = anchor.getParent();
    // A statement owned by another non-block statement (such as an unbraced if body) cannot take a
    // sibling without changing meaning, so it is first wrapped in braces.
    if (parent instanceof Statement && !(parent instanceof GroupStatement)) {
      // Generate new GroupStatement  { putAnchorHere; }
      PsiElement anchorStatementCopy = anchor.copy();
      Project project = point.getProject();
      // Only a GroupStatement built from the template is used; the cast relies on that.
      GroupStatement groupStatement = (GroupStatement)anchor.replace(
                  PhpPsiElementFactory. createFromText(project, GroupStatement.class, "if(true){}"));
      // Inserted after the block's first child, which puts the copy inside the braces; the copy
      // becomes the new anchor.
      anchor = groupStatement.addAfter(anchorStatementCopy, groupStatement.getFirstChild());
    }
    // The returned element is the inserted copy, not the argument.
    Statement addedStatement = (Statement)anchor.getParent().addBefore(statement, anchor);
    return addedStatement;
  }
  
  /**
   * Deletes expression together with its enclosing statement. If the parent of the expression
   * is not a statement this method does nothing.
   * 
   * @param expression an expression to delete
   * @return true if expression was deleted.
   */
  public static boolean deleteExpression(@NotNull PhpExpression expression) {
    PsiElement parent = expression.getParent();
    IElementType parentType = parent.getNode().getElementType();
    // Only a plain expression statement such as "foo();" is removed; other parents are left
    // untouched.
    if (PhpElementTypes.STATEMENT.equals(parentType)) {
      PsiElement nextSibling = parent.getNextSibling();
      // Trailing whitespace is taken first, while the sibling link still exists, so no blank gap
      // remains.
      if (nextSibling instanceof PsiWhiteSpace) {
        nextSibling.delete();
      }
      parent.getParent().deleteChildRange(parent, parent);
      return true;
    }
    return false;
  }
  
  @NotNull
  public static ParenthesizedExpression parenthesize(@NotNull PhpExpression expression) {
    // Built from text, so the result is a new element; "a + b" becomes "(a + b)".
    return (ParenthesizedExpression)PhpPsiElementFactory.createPhpPsiFromText(expression.getProject(), 
        PhpElementTypes.PARENTHESIZED_EXPRESSION, '(' + expression.getText() + ')');
  }

  @NotNull
  public static UnaryExpression negate(@NotNull PhpExpression expression) {
    String expressionText = expression.getText();
    StringBuilder textBuilder = new StringBuilder();
    textBuilder.append("!");

    // References and parenthesized expressions bind tightly enough; "$a" gives "!$a" but "$a ==
    // $b" gives "!($a == $b)".
    if (expression instanceof PhpReference || expression instanceof ParenthesizedExpression) {
      textBuilder.append(expressionText);
    } else {
      textBuilder.append("(").append(expressionText).append(")");
    }
    return PhpPsiElementFactory.createPhpPsiFromText(expression.getProject(), UnaryExpression.class, textBuilder.toString());
  }
  
  /**
   * Defines whether expression needs to be parenthesized 
   */
  public static boolean needToParenthesizeWhenReplace(@NotNull PsiElement elementToBeReplaced, @NotNull PsiElement elementToReplace) {
    PsiElement parent = elementToBeReplaced.getParent();
    // A replacement whose slot is not inside an expression never needs parentheses.
    if (!(parent instanceof PhpExpression)) {
      return false;
    }

    if (elementToReplace instanceof UnaryExpression) {
      return true;
    }

    if (parent instanceof BinaryExpression) {
      if (elementToReplace instanceof BinaryExpression) {
        IElementType parentOperationType = ((BinaryExpression)parent).getOperation().getNode().getElementType();
        IElementType elementToReplaceOperationType = ((BinaryExpression)elementToReplace).getOperation().getNode().getElementType();
        // With the same operator, parentheses are kept only for non-associative ones: replacing b
        // in "a - b" with "c - d" gives "a - (c - d)".
        if (parentOperationType == elementToReplaceOperationType) {
          return !PhpCodeInsightUtil.tsASSOCIATIVE_OPS.contains(parentOperationType);
        }
        return true;
      }
    } else if (parent instanceof UnaryExpression) {
      return true;
    }
    // A non-binary replacement under a binary parent is inserted bare.
    return false;
  }

  /**
   * Replaces <tt>elementToBeReplaced</tt> with <tt>elementToReplace</tt> taking into consideration additional parentheses.
   * If <tt>elementToBeReplaced</tt> is operand of unary expression, <tt>elementToReplace</tt> is parenthesized.
   * <p/>
   * Does the same for binary expressions if operations are different
   *
   * @param elementToBeReplaced  expression that will be replaced
   * @param elementToReplace     expression to replace with
   * @return newElement
   */
  public static PsiElement replace(@NotNull PsiElement elementToBeReplaced, @NotNull PhpExpression elementToReplace) {
    // Callers should use the returned element; it is the one now in the tree.
    if (needToParenthesizeWhenReplace(elementToBeReplaced, elementToReplace)) {
      return elementToBeReplaced.replace(parenthesize(elementToReplace));
    } else {
      return elementToBeReplaced.replace(elementToReplace);
    }
  }

  /**
   * Checks whether <tt>sample</tt> and <tt>element</tt> are equivalent, either structurally or,
   * for string literals, by their string values.
   *
   * @return true if <tt>sample</tt> and <tt>element</tt> are equivalent
   */
  public static boolean isEquivalent(@NotNull PsiElement sample, @NotNull PsiElement element) {
    if (PsiEquivalenceUtil.areElementsEquivalent(sample, element)) {
      return true;
    }

    // Structurally different literals still match when their string values are equal.
    if (sample instanceof StringLiteralExpression && element instanceof StringLiteralExpression) {
      String sampleString = PhpCodeInsightUtil.toString((StringLiteralExpression)sample);
      // A sample without a computable value matches nothing, not even another such literal.
      if (sampleString == null) {
        return false;
      }
      String elementString = PhpCodeInsightUtil.toString((StringLiteralExpression)element);
      return sampleString.equals(elementString);
    }
    return false;
  }

}
