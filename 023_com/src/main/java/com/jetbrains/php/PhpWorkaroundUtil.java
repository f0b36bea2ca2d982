/*
 * Static helpers that answer questions about PHP code by walking its PSI tree directly, checking
 * token types and stepping through siblings: reference assignments, array writes, foreach parts
 * and the parameter an argument maps to. The foreach helpers build on one another. getForeachKey
 * starts from getForeachArray, and both step forward through findNextPhpPsiElement, which passes
 * over leaf tokens, doc comments and HTML blocks. The class holds no state and cannot be
 * instantiated.
 */
package com.jetbrains.php;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpWorkaroundUtil {
  private PhpWorkaroundUtil() {

  }

  /**
   * A reference assignment is recognised either by a separate & token child or, if there is none,
   * by an assignment operator token whose text contains &; with neither, the result is false.
   */
  public static boolean isAssignByReference(@NotNull AssignmentExpression assignmentExpression) {
    PsiElement opBitAnd = PhpPsiUtil.getChildOfType(assignmentExpression, PhpTokenTypes.opBIT_AND);
    if (opBitAnd == null) {
      PsiElement opAssgn = PhpPsiUtil.getChildOfType(assignmentExpression, PhpTokenTypes.opASGN);
      if (opAssgn != null) {
        return opAssgn.getText().contains("&");
      }
    } else {
      return true;
    }

    return false;
  }

  /**
   * True only when the instruction's variable is the array being indexed and the array access
   * found by getOuterParentOfType from there is not a read access.
   */
  public static boolean isArrayWriteAccess(@NotNull PhpAccessVariableInstruction instruction) {
    PhpPsiElement anchor = instruction.getAnchor();
    if (anchor instanceof Variable) {
      PsiElement anchorParent = anchor.getParent();
      if (anchorParent instanceof ArrayAccessExpression) {
        ArrayAccessExpression arrayExpression = (ArrayAccessExpression) anchorParent;
        // The variable must be the indexed array itself, not an index expression such as $i in
        // $a[$i].
        if (arrayExpression.getValue() == anchor) {
          ArrayAccessExpression outerArray = PhpPsiUtil.getOuterParentOfType(arrayExpression, ArrayAccessExpression.class);
          PhpAccessInstruction.Access outerArrayAccess = PhpCodeInsightUtil.getAccess(outerArray);
          if (!outerArrayAccess.isRead()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public static boolean isReadReference(@NotNull PsiElement anchor) {
    // True when the nearest previous sibling, skipping whitespace, is a & token.
    return PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(anchor, true), PhpTokenTypes.opBIT_AND);
  }

  @Nullable
  public static PhpPsiElement getForeachArray(@NotNull ForeachStatement foreachStatement) {
    // The search starts at the first child itself, so the result is the first PHP element child
    // that is neither a doc comment nor HTML.
    return findNextPhpPsiElement(foreachStatement.getFirstChild());
  }

  @Nullable
  public static Variable getForeachKey(@NotNull ForeachStatement foreachStatement) {
    PhpPsiElement array = getForeachArray(foreachStatement);
    if (array != null) {
      PhpPsiElement keyElement = getNextPsiSibling(array);
      PhpPsiElement afterKey = keyElement != null ? getNextPsiSibling(keyElement) : null;
      // A key exists only when the element after the array is a Variable and another Variable
      // follows it; if only one element follows the array, that element is the value, so null is
      // returned.
      return afterKey != null && afterKey instanceof Variable && keyElement instanceof Variable ? (Variable)keyElement : null;
    }
    return null;
  }

  @Nullable
  public static PhpReference getForeachValue(@NotNull ForeachStatement foreachStatement) {
    // Children are scanned backwards from the last one, so the value is the last PhpReference
    // child, whether or not a key comes before it.
    PsiElement currElement = foreachStatement.getLastChild();
    while (currElement != null) {
      if (currElement instanceof PhpReference) {
        return (PhpReference)currElement;
      }
      currElement = currElement.getPrevSibling();
    }
    return null;
  }

  @Nullable
  public static PhpPsiElement getNextPsiSibling(@NotNull PhpPsiElement psiElement) {
    return findNextPhpPsiElement(psiElement.getNextSibling());
  }

  @Nullable
  public static PhpPsiElement findNextPhpPsiElement(@Nullable PsiElement psiElement) {
    PsiElement currElement = psiElement;
    while (currElement != null) {
      // Leaf nodes such as keywords and punctuation are not CompositeElement nodes, so they are
      // skipped.
      if (currElement.getNode() instanceof CompositeElement) {
        if (currElement instanceof PhpPsiElement) {
          PhpPsiElement phpPsiElement = (PhpPsiElement) currElement;
          // Doc comments and HTML blocks are composite PHP elements, but they are stepped over
          // rather than returned.
          if (!(phpPsiElement instanceof PhpDocComment) && !PhpPsiUtil.isOfType(phpPsiElement, PhpElementTypes.HTML)) {
            return phpPsiElement;
          }
        } else {
          // A composite element that is not a PHP element ends the search with null instead of
          // being skipped.
          return null;
        }
      }

      currElement = currElement.getNextSibling();
    }

    return null;
  }

  public static boolean isIntentionAvailable(@NotNull PsiElement element) {
    // A PhpExpressionCodeFragment is rejected before the PhpFile check is applied.
    return !(element.getContainingFile() instanceof PhpExpressionCodeFragment) && element.getContainingFile() instanceof PhpFile;
  }

  @Nullable
  public static Parameter getFunctionParameter(@NotNull PsiElement position) {
    // Climbs from the position to the nearest ParameterList, stopping at a Statement, so an
    // argument list outside the current statement is never used.
    ParameterList parameterList = (ParameterList)PhpPsiUtil.getParentByCondition(position, false, ParameterList.INSTANCEOF, Statement.INSTANCEOF);
    if (parameterList != null) {
      PsiElement parent = parameterList.getParent();
      PhpReference ref = null;
      if (parent instanceof FunctionReference) {
        ref = (FunctionReference)parent;
      } else if (parent instanceof NewExpression) {
        // For a new expression, the class reference is resolved instead; only resolved elements
        // that are Functions are used below.
        ref = ((NewExpression) parent).getClassReference();
      }
      if (ref != null) {
        int index = -1;
        PsiElement[] refParameters = parameterList.getParameters();
        for (int i = 0; i < refParameters.length; i++) {
          // With strict set to true, the argument element itself does not count as its own
          // ancestor, so the position must lie inside an argument.
          if (PsiTreeUtil.isAncestor(refParameters[i], position, true)) {
            index = i;
            break;
          }
        }
        if (index != -1) {
          // Candidates are tried in the order they resolve. The first Function that yields a
          // parameter wins, and a Function with too few parameters and no variadic one is skipped.
          // For example, argument index 3 against f($a, ...$rest) returns $rest.
          for (PhpNamedElement element : ref.resolveGlobal(true)) {
            if (element instanceof Function) {
              Parameter[] funcParameters = ((Function)element).getParameters();
              if (index < funcParameters.length) {
                return funcParameters[index];
              }
              // arguments beyond the declared parameters map onto a trailing variadic parameter
              if (funcParameters.length > 0) {
                Parameter lastParameter = funcParameters[funcParameters.length - 1];
                if (lastParameter.isVariadic()) {
                  return lastParameter;
                }
              }
            }
          }
        }
      }
    }

    return null;
  }

  public static <T> Predicate<T> not(@NotNull Predicate<T> predicate) {
    // Returns the negation of the given predicate via Predicate.negate.
    return predicate.negate();
  }
}
