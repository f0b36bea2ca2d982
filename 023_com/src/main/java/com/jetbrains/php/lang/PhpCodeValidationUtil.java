/*
 * Decides whether a PHP PSI expression may stand where PHP allows only fixed values: field
 * defaults, constants, static values, parameter values and parameter defaults. The field-default
 * check walks the tree with a PhpElementVisitor that starts from "allowed" and clears a shared Ref
 * flag on any node outside its whitelist. All other checks go through checkExpression, which
 * compares each PHP node's element type with one of three nested token sets. The project's
 * language level is read on each call and decides whether operators such as 1 + 2 are accepted.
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
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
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

public final class PhpCodeValidationUtil {
  private PhpCodeValidationUtil() {}

  /**
   * The result starts as true and only ever flips to false. Visiting does not stop early, so later
   * nodes cannot undo a rejection.
   */
  public static boolean isAllowedAsFieldDefaultValue(@NotNull final PsiElement expression) {
    final PhpLanguageLevel level = PhpProjectConfigurationFacade.getInstance(expression.getProject()).getLanguageLevel();
    final Ref<Boolean> isAllowed = new Ref<>(true);
    expression.accept(new PhpElementVisitor() {
      // The empty body accepts a constant reference without visiting its children.
      @Override
      public void visitPhpConstantReference(final ConstantReference reference) {
      }

      @Override
      public void visitPhpClassConstantReference(final ClassConstantReference constantReference) {
      }

      @Override
      public void visitPhpStringLiteralExpression(final StringLiteralExpression expression) {
        // A string literal passes only when it has no PSI children. Any child element rejects it.
        if (expression.getChildren().length != 0) {
          isAllowed.set(false);
        }
      }

      @Override
      public void visitPhpArrayCreationExpression(final ArrayCreationExpression expression) {
        // The array node itself is accepted. Its children are visited, so each entry, key and
        // value is checked on its own.
        expression.acceptChildren(this);
      }

      @Override
      public void visitPhpExpression(final PhpExpression expression) {
        final IElementType expressionType = expression.getNode().getElementType();
        // A NUMBER literal is accepted as it is. Any other expression kind is handed to the
        // superclass dispatch.
        if (!PhpElementTypes.NUMBER.equals(expressionType)) {
          super.visitPhpExpression(expression);
        }
      }

      // With constant scalar expressions, this method accepts the operator and checks the
      // operand in turn. Without them, only +N or -N is allowed, so -5 passes and -FOO or
      // !1 is rejected.
      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        if (level.hasFeature(PhpLanguageFeature.CONSTANT_SCALAR_EXPRESSIONS)) {
          expr.acceptChildren(this);
          return;
        }

        // Without constant scalar expressions only a signed number literal is accepted
        final PsiElement operation = expr.getOperation();
        boolean allowed = false;
        // A unary expression without an operation element is rejected.
        if (operation != null) {
          final IElementType operationType = operation.getNode().getElementType();
          if (PhpTokenTypes.opMINUS.equals(operationType) || PhpTokenTypes.opPLUS.equals(operationType)) {
            // The operand must be a NUMBER, so for -5 the operation is opMINUS and the child is
            // NUMBER, which sets allowed to true.
            final PhpPsiElement firstPsiChild = expr.getFirstPsiChild();
            if (firstPsiChild != null) {
              final IElementType firstPsiChildType = firstPsiChild.getNode().getElementType();
              if (PhpElementTypes.NUMBER.equals(firstPsiChildType)) {
                allowed = true;
              }
            }
          }
        }

        if (!allowed) {
          isAllowed.set(false);
        }
      }

      @Override
      public void visitPhpElement(final PhpPsiElement element) {
        final IElementType elementType = element.getNode().getElementType();
        // Array entries, keys and values are always descended into. Binary, unary, ternary and
        // parenthesized nodes are descended into only when constant scalar expressions are
        // available, so 1 + 2 passes at that level and is rejected below it. PhpDoc comments are
        // skipped, and any other element, such as a variable, rejects the value.
        if (PhpElementTypes.HASH_ARRAY_ELEMENT.equals(elementType) ||
            PhpElementTypes.ARRAY_KEY.equals(elementType) ||
            PhpElementTypes.ARRAY_VALUE.equals(elementType) ||
            (level.hasFeature(PhpLanguageFeature.CONSTANT_SCALAR_EXPRESSIONS) &&
             (PhpElementTypes.BINARY_EXPRESSIONS.contains(elementType) ||
              PhpElementTypes.UNARY_EXPRESSIONS.contains(elementType) ||
              PhpElementTypes.TERNARY_EXPRESSION == elementType ||
              PhpElementTypes.PARENTHESIZED_EXPRESSION == elementType))) {
          element.acceptChildren(this);
        }
        else if (!(element instanceof PhpDocComment)) {
          isAllowed.set(false);
        }
      }
    });
    return isAllowed.get();
  }

  /**
   * A key => value pair is never a valid constant value. Otherwise the token set grows with the
   * language level.
   */
  public static boolean isAllowedAsConstantValue(@NotNull final PsiElement expression) {
    if (PhpPsiUtil.isOfType(expression, PhpElementTypes.HASH_ARRAY_ELEMENT)) return false;
    final PhpLanguageLevel level = PhpProjectConfigurationFacade.getInstance(expression.getProject()).getLanguageLevel();
    final TokenSet check;
    if (level.hasFeature(PhpLanguageFeature.CONSTANT_SCALAR_EXPRESSIONS)) {
      check = CONSTANT_SCALAR_EXPRESSIONS;
    }
    else {
      check = CONSTANT_SCALARS_ONLY;
    }
    return checkExpression(expression, check);
  }

  /**
   * Walks the root and every descendant. Nodes that are not PhpPsiElements, and PhpDoc comments,
   * tags and doc element types, are exempt from the test but still descended into. The first node
   * whose type is not in the allowed set ends the walk with false.
   */
  private static boolean checkExpression(@NotNull final PsiElement expression, final TokenSet allowed) {
    final Ref<Boolean> isAllowed = new Ref<>(true);
    expression.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        IElementType type = element.getNode().getElementType();
        if (!(element instanceof PhpDocComment) && !(type instanceof PhpDocElementType)
            && element instanceof PhpPsiElement && !(element instanceof PhpDocTag)) {
          if (!allowed.contains(type)) {
            isAllowed.set(false);
            stopWalking();
          }
        }
        // This continues into the children. After stopWalking, the walker visits no further nodes.
        super.visitElement(element);
      }
    });
    return isAllowed.get();
  }

  public static boolean isAllowedAsStaticValue(@NotNull final PsiElement expression) {
    // Static values use the larger set whatever the language level.
    final TokenSet check = CONSTANT_SCALAR_EXPRESSIONS;
    return checkExpression(expression, check);
  }

  public static boolean isAllowedAsParameterValue(@NotNull final PsiElement expression) {
    // Only extractable PHP expressions qualify. Those may also contain function calls with their
    // parameter lists, so foo(1) passes here but fails as a constant value.
    if (expression instanceof PhpExpression && PhpRefactoringUtil.isExtractableExpression((PhpExpression)expression)) {
      final TokenSet check = PARAMETER_EXPRESSIONS;
      return checkExpression(expression, check);
    }
    return false;
  }

  public static boolean isAllowedAsClassConstantValue(@NotNull final PsiElement expression) {
    // Class constants follow the same rules as any constant value.
    return isAllowedAsConstantValue(expression);
  }

  public static boolean isAllowedAsNamespaceConstantValue(@NotNull final PsiElement expression) {
    // Namespace constants follow the same rules as any constant value.
    return isAllowedAsConstantValue(expression);
  }

  public static boolean isAllowedAsParameterDefaultValue(@NotNull final PsiElement expression) {
    // array literals are always accepted as parameter defaults
    if (expression instanceof ArrayCreationExpression) return true;
    else {
      // Any other default value must pass the constant-value check.
      return isAllowedAsConstantValue(expression);
    }
  }


  /**
   * Names, constant and class-constant references, numbers, strings and heredocs, plus every unary
   * expression type.
   */
  final static TokenSet CONSTANT_SCALARS_ONLY = TokenSet.orSet(TokenSet.create(PhpElementTypes.NS_REFERENCE,
                                                                               PhpElementTypes.CONSTANT_REF,
                                                                               PhpElementTypes.CLASS_REFERENCE,
                                                                               PhpElementTypes.CLASS_CONSTANT_REFERENCE,
                                                                               PhpElementTypes.NUMBER,
                                                                               PhpElementTypes.STRING,
                                                                               PhpElementTypes.HEREDOC), PhpElementTypes.UNARY_EXPRESSIONS);
  /**
   * Adds arrays and their parts, array access, parentheses, the ternary and all binary expressions
   * on top of the scalar set.
   */
  final static TokenSet CONSTANT_SCALAR_EXPRESSIONS =
    TokenSet.orSet(TokenSet.create(PhpElementTypes.STATIC_SCALAR,
                                   PhpElementTypes.ARRAY_ACCESS_EXPRESSION,
                                   PhpElementTypes.ARRAY_INDEX,
                                   PhpElementTypes.ARRAY_CREATION_EXPRESSION,
                                   PhpElementTypes.HASH_ARRAY_ELEMENT,
                                   PhpElementTypes.ARRAY_KEY,
                                   PhpElementTypes.ARRAY_VALUE,
                                   PhpElementTypes.PARENTHESIZED_EXPRESSION,
                                   PhpElementTypes.TERNARY_EXPRESSION),
                   CONSTANT_SCALARS_ONLY,
                   PhpElementTypes.BINARY_EXPRESSIONS);
  /**
   * Adds function calls and their parameter lists on top of the constant scalar expression set.
   */
  final static TokenSet PARAMETER_EXPRESSIONS = TokenSet.orSet(CONSTANT_SCALAR_EXPRESSIONS,
                                                               TokenSet.create(
                                                                 PhpElementTypes.FUNCTION_CALL,
                                                                 PhpElementTypes.PARAMETER_LIST)
  );
}
