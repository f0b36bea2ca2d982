/*
 * Decides whether a PHP PSI expression may be used as a field default, a constant value, a
 * parameter value or a parameter default. Each check walks the expression's subtree and clears a
 * shared boolean Ref as soon as it meets a disallowed element; the result stays true otherwise.
 * The field-default check uses a PhpElementVisitor with per-kind rules, while the constant and
 * parameter checks test every PhpPsiElement's type against a TokenSet. The class, namespace and
 * parameter-default checks delegate to these. The three TokenSets nest, each extending the one
 * before it, and which set or rule applies can depend on whether the project's language level has
 * constant scalar expressions.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("TestOnlyProblems")
public final class PhpCodeValidationUtil {

  private PhpCodeValidationUtil() {
  }

  /**
   * Constant and class-constant references are accepted without descending into them; arrays, and
   * elements accepted by visitPhpElement, recurse into their children with the same visitor.
   */
  public static boolean isAllowedAsFieldDefaultValue(@NotNull final PsiElement expression) {
    final PhpLanguageLevel level = PhpProjectConfigurationFacade.getInstance(expression.getProject()).getLanguageLevel();
    final Ref<Boolean> isAllowed = new Ref<Boolean>(true);
    expression.accept(new PhpElementVisitor() {
      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
      }

      @Override
      public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
      }

      @Override
      public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
        // A string literal is accepted only when it has no PSI children at all.
        if (expression.getChildren().length != 0) {
          isAllowed.set(false);
        }
      }

      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        // used to check if NEGATIONS allowed for scalars
        expression.acceptChildren(this);
      }

      @Override
      public void visitPhpExpression(PhpExpression expression) {
        final IElementType expressionType = expression.getNode().getElementType();
        // NUMBER nodes are accepted as they are; every other expression is handed to the base
        // visitor method.
        if (!PhpElementTypes.NUMBER.equals(expressionType))
          super.visitPhpExpression(expression);
      }

      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        // With constant scalar expressions every unary form is accepted here; its operand is
        // checked by the same rules.
        if (level.hasFeature(PhpLanguageFeature.CONSTANT_SCALAR_EXPRESSIONS)) {
          expr.acceptChildren(this);
          return;
        }
        // Without constant scalar expressions only a plus or minus sign directly on a number
        // passes: "-5" is accepted, while "-FOO" (operand is a constant reference) and "!5" (other
        // operator) reach the rejection below.
        final PsiElement operation = expr.getOperation();
        if(operation != null) {
          final IElementType operationType = operation.getNode().getElementType();
          if (PhpTokenTypes.opMINUS.equals(operationType) || PhpTokenTypes.opPLUS.equals(operationType)) {
            final PhpPsiElement firstPsiChild = expr.getFirstPsiChild();
            if (firstPsiChild != null) {
              final IElementType firstPsiChildType = firstPsiChild.getNode().getElementType();
              if (PhpElementTypes.NUMBER.equals(firstPsiChildType)) {
                return; // allow only "-abc" "+abc" where abc is a number
              }
            }
          }
        }

        isAllowed.set(false);
      }

      @Override
      public void visitPhpElement(PhpPsiElement element) {
        final IElementType elementType = element.getNode().getElementType();
        // Array element, key and value nodes always recurse. Binary, unary, ternary and
        // parenthesized nodes recurse only with constant scalar expressions. Any other element
        // rejects the whole expression.
        if (PhpElementTypes.HASH_ARRAY_ELEMENT.equals(elementType) ||
            PhpElementTypes.ARRAY_KEY.equals(elementType) ||
            PhpElementTypes.ARRAY_VALUE.equals(elementType) ||
            (level.hasFeature(PhpLanguageFeature.CONSTANT_SCALAR_EXPRESSIONS) &&
             (PhpElementTypes.BINARY_EXPRESSIONS.contains(elementType) ||
              PhpElementTypes.UNARY_EXPRESSIONS.contains(elementType) ||
              PhpElementTypes.TERNARY_EXPRESSION == elementType ||
              PhpElementTypes.PARENTHESIZED_EXPRESSION == elementType))) {
          element.acceptChildren(this);
        } else {
          isAllowed.set(false);
        }
      }
    });

    return isAllowed.get();
  }

  /**
   * Walks the whole subtree and rejects on the first PhpPsiElement whose type is outside the set
   * chosen by language level.
   */
  public static boolean isAllowedAsConstantValue(@NotNull final PsiElement expression) {
    // key-value array elements are never allowed as constant values
    if (PhpPsiUtil.isOfType(expression, PhpElementTypes.HASH_ARRAY_ELEMENT)) {
      return false;
    }

    final PhpLanguageLevel level = PhpProjectConfigurationFacade.getInstance(expression.getProject()).getLanguageLevel();
    // With the feature, operators, ternaries, parentheses and arrays are allowed; without it only
    // references, numbers, strings, heredocs and unary expressions.
    final TokenSet check = level.hasFeature(PhpLanguageFeature.CONSTANT_SCALAR_EXPRESSIONS) ?
                           CONSTANT_SCALAR_EXPRESSIONS : CONSTANT_SCALARS_ONLY;
    final Ref<Boolean> isAllowed = new Ref<Boolean>(true);
    expression.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        final IElementType type = element.getNode().getElementType();
        // PhpDoc comments and doc element types are skipped, and nodes that are not PhpPsiElement,
        // such as tokens, are never checked.
        if (!(element instanceof PhpDocComment) &&
            !(type instanceof PhpDocElementType) &&
            element instanceof PhpPsiElement && !check.contains(type)) {
          isAllowed.set(false);
          // Stops the traversal once one element fails, since a single failure decides the result.
          stopWalking();
        }
        super.visitElement(element);
      }
    });

    return isAllowed.get();
  }

  public static boolean isAllowedAsParameterValue(@NotNull final PsiElement expression) {
    // Only expressions the refactoring utility considers extractable are considered; anything else
    // fails before the walk.
    if (!(expression instanceof PhpExpression) || !PhpRefactoringUtil.isExtractableExpression((PhpExpression)expression)) {
      return false;
    }

    // Uses the widest set regardless of language level, so a function call node and its parameter
    // list pass, while every nested element is still checked.
    final TokenSet check = PARAMETER_EXPRESSIONS;
    final Ref<Boolean> isAllowed = new Ref<Boolean>(true);
    expression.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        if (element instanceof PhpPsiElement && !check.contains(element.getNode().getElementType())) {
          isAllowed.set(false);
          stopWalking();
        }
        super.visitElement(element);
      }
    });

    return isAllowed.get();
  }

  /**
   * Class constants follow exactly the constant-value rules.
   */
  public static boolean isAllowedAsClassConstantValue(@NotNull final PsiElement expression) {
    return isAllowedAsConstantValue(expression);
  }

  /**
   * Namespace constants follow exactly the constant-value rules.
   */
  public static boolean isAllowedAsNamespaceConstantValue(@NotNull final PsiElement expression) {
    return isAllowedAsConstantValue(expression);
  }

  /**
   * Arrays go through the field-default visitor, which checks each key and value recursively; any
   * other expression uses the constant-value walk.
   */
  public static boolean isAllowedAsParameterDefaultValue(@NotNull final PsiElement expression) {
    // arrays are allowed when their elements are
    if (expression instanceof ArrayCreationExpression) {
      return isAllowedAsFieldDefaultValue(expression);
    }
    return isAllowedAsConstantValue(expression);
  }

  /**
   * Every unary expression type is listed, so in the TokenSet walks any unary operator passes on
   * type, unlike the sign-and-number rule of the field check.
   */
  final static TokenSet CONSTANT_SCALARS_ONLY = TokenSet.orSet(
    TokenSet.create(
      PhpElementTypes.NS_REFERENCE,
      PhpElementTypes.CONSTANT_REF,
      PhpElementTypes.CLASS_REFERENCE,
      PhpElementTypes.CLASS_CONSTANT_REFERENCE,
      PhpElementTypes.NUMBER,
      PhpElementTypes.STRING,
      PhpElementTypes.HEREDOC),
    PhpElementTypes.UNARY_EXPRESSIONS
  );

  /**
   * Adds static scalars, array creation with its element, key and value nodes, parentheses,
   * ternaries and all binary expressions to the scalar-only set.
   */
  final static TokenSet CONSTANT_SCALAR_EXPRESSIONS = TokenSet.orSet(
    TokenSet.create(
      PhpElementTypes.STATIC_SCALAR,
      PhpElementTypes.ARRAY_CREATION_EXPRESSION,
      PhpElementTypes.HASH_ARRAY_ELEMENT,
      PhpElementTypes.ARRAY_KEY,
      PhpElementTypes.ARRAY_VALUE,
      PhpElementTypes.PARENTHESIZED_EXPRESSION,
      PhpElementTypes.TERNARY_EXPRESSION),
    CONSTANT_SCALARS_ONLY,
    PhpElementTypes.BINARY_EXPRESSIONS
  );

  /**
   * Extends the constant scalar expression set with function calls and parameter lists, for
   * parameter values only.
   */
  final static TokenSet PARAMETER_EXPRESSIONS = TokenSet.orSet(
    CONSTANT_SCALAR_EXPRESSIONS,
    TokenSet.create(
      PhpElementTypes.FUNCTION_CALL,
      PhpElementTypes.PARAMETER_LIST
    ));

}
