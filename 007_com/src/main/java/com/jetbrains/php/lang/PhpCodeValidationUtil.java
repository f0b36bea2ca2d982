/*
 * Decides whether a PHP PSI expression may stand where PHP needs a compile-time value: a property
 * default, a constant, a static variable, or a parameter default. Property defaults use a
 * PhpElementVisitor whose methods can only clear a shared Ref flag, so the result stays true
 * unless some visited node rejects it. The other checks go through checkExpression, which walks
 * every descendant and rejects any PHP element whose type is missing from a TokenSet. The
 * project's language level selects that set: with CONSTANT_SCALAR_EXPRESSIONS it adds operators,
 * ternaries, parentheses and arrays. Each set contains the one before it: CONSTANT_SCALARS_ONLY,
 * then CONSTANT_SCALAR_EXPRESSIONS, then PARAMETER_EXPRESSIONS.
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

public final class PhpCodeValidationUtil {

  private PhpCodeValidationUtil() {
  }

  /**
   * Checks whether the expression may be used as a property default value.
   */
  public static boolean isAllowedAsFieldDefaultValue(@NotNull PsiElement expression) {
    // The level is read once and captured by the visitor, so every branch below judges against the
    // same project setting.
    final PhpLanguageLevel level =
      PhpProjectConfigurationFacade.getInstance(expression.getProject()).getLanguageLevel();
    final Ref<Boolean> isAllowed = new Ref<Boolean>(true);
    // accept dispatches only the root node, and nested nodes are reached only where a method below
    // calls acceptChildren.
    expression.accept(new PhpElementVisitor() {
      @Override
      public void visitPhpConstantReference(final ConstantReference reference) {
        // TODO: check that it's self::FOO
      }

      @Override
      public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
        // TODO: check that it's self::CONSTANT
      }

      @Override
      public void visitPhpStringLiteralExpression(final StringLiteralExpression expression) {
        if (expression.getChildren().length != 0) {
          // only allowed without interpolation
          isAllowed.set(false);
        }
      }

      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        // Recursing here sends each entry to visitPhpElement, which opens HASH_ARRAY_ELEMENT,
        // ARRAY_KEY and ARRAY_VALUE nodes so that every key and value is judged on its own.
        expression.acceptChildren(this);
      }

      @Override
      public void visitPhpExpression(final PhpExpression expression) {
        // A NUMBER node ends the visit with the flag untouched; any other expression continues to
        // the superclass dispatch.
        final IElementType expressionType = expression.getNode().getElementType();

        if (!PhpElementTypes.NUMBER.equals(expressionType)) {
          // number literals are always allowed
          super.visitPhpExpression(expression);
        }
      }

      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        // With constant scalar expressions, any unary form is allowed and only its operand is
        // judged.
        if (level.hasFeature(PhpLanguageFeature.CONSTANT_SCALAR_EXPRESSIONS)) {
          expr.acceptChildren(this);
          return;
        }
        // without constant scalar expressions only a signed number is allowed
        PsiElement operation = expr.getOperation();
        // For example, "-5" has the operation opMINUS and a first PSI child of type NUMBER, so it
        // returns and stays allowed, while "-FOO" or "!5" reaches the line that clears the flag.
        if (operation != null) {
          final IElementType operationType = operation.getNode().getElementType();

          if ((PhpTokenTypes.opMINUS.equals(operationType) || PhpTokenTypes.opPLUS.equals(operationType))) {
            PhpPsiElement firstPsiChild = expr.getFirstPsiChild();
            if (firstPsiChild != null) {
              IElementType firstPsiChildType = firstPsiChild.getNode().getElementType();
              if (PhpElementTypes.NUMBER.equals(firstPsiChildType)) {
                return;
              }
            }
          }
        }

        isAllowed.set(false);
      }

      @Override
      public void visitPhpElement(final PhpPsiElement element) {
        final IElementType elementType = element.getNode().getElementType();

        // Array parts are opened at every language level, so an array's contents are judged even
        // when operators are not allowed.
        if (PhpElementTypes.HASH_ARRAY_ELEMENT.equals(elementType) ||
            PhpElementTypes.ARRAY_KEY.equals(elementType) || PhpElementTypes.ARRAY_VALUE.equals(elementType)) {
            element.acceptChildren(this);
        } else if (level.hasFeature(PhpLanguageFeature.CONSTANT_SCALAR_EXPRESSIONS) &&
                (PhpElementTypes.BINARY_EXPRESSIONS.contains(elementType) || PhpElementTypes.UNARY_EXPRESSIONS.contains(elementType) ||
                        PhpElementTypes.TERNARY_EXPRESSION == elementType || PhpElementTypes.PARENTHESIZED_EXPRESSION == elementType)) {
            // operand expressions allowed with constant scalar expressions
            element.acceptChildren(this);
        } else {
            // any other element is not allowed as a default value
            isAllowed.set(false);
        }
      }
    });

    return isAllowed.get();
  }

  public static boolean isAllowedAsConstantValue(@NotNull PsiElement expression) {
    // A bare key => value pair is rejected here, even though CONSTANT_SCALAR_EXPRESSIONS lists
    // HASH_ARRAY_ELEMENT so that pairs nested inside an array still pass.
    if (PhpPsiUtil.isOfType(expression, PhpElementTypes.HASH_ARRAY_ELEMENT)) {
      return false;
    }

    final PhpLanguageLevel level = PhpProjectConfigurationFacade.getInstance(expression.getProject()).getLanguageLevel();
    final TokenSet check = level.hasFeature(PhpLanguageFeature.CONSTANT_SCALAR_EXPRESSIONS)
            ? CONSTANT_SCALAR_EXPRESSIONS : CONSTANT_SCALARS_ONLY;
    return checkExpression(expression, check);
  }

  /**
   * The recursive walk visits the root and then all of its descendants. Only PhpPsiElement nodes
   * are judged, so plain leaf tokens pass unchecked, and the first disallowed type clears the flag
   * and stops the walk.
   */
  private static boolean checkExpression(@NotNull PsiElement expression, final TokenSet allowed) {
    final Ref<Boolean> isAllowed = new Ref<Boolean>(true);
    expression.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        final IElementType type = element.getNode().getElementType();
        // exclude PHPDoc from value analysis
        if (!(element instanceof PhpDocComment) && !(type instanceof PhpDocElementType)) {
          if (element instanceof PhpPsiElement && !allowed.contains(type)) {
            isAllowed.set(false);
            stopWalking();
          }
        }
        // Calling super is what moves the walk down into the children; after stopWalking no
        // further element is visited.
        super.visitElement(element);
      }
    });
    return isAllowed.get();
  }

  public static boolean isAllowedAsStaticValue(@NotNull PsiElement expression) {
    // Static values always use the extended set, whatever the project's language level.
    final TokenSet check = CONSTANT_SCALAR_EXPRESSIONS;
    return checkExpression(expression, check);
  }


  public static boolean isAllowedAsParameterValue(@NotNull PsiElement expression) {
    // Only expressions that PhpRefactoringUtil reports as extractable are judged; these may also
    // contain function calls and their parameter lists.
    if (expression instanceof PhpExpression && PhpRefactoringUtil.isExtractableExpression((PhpExpression) expression)) {
      return checkExpression(expression, PARAMETER_EXPRESSIONS);
    }
    return false;
  }

  public static boolean isAllowedAsClassConstantValue(@NotNull PsiElement expression) {
    return isAllowedAsConstantValue(expression);
  }

  public static boolean isAllowedAsNamespaceConstantValue(@NotNull PsiElement expression) {
    return isAllowedAsConstantValue(expression);
  }

  public static boolean isAllowedAsParameterDefaultValue(@NotNull PsiElement expression) {
    // Any array literal is accepted without looking at its elements; every other value gets the
    // constant check.
    if (expression instanceof ArrayCreationExpression) {
      return true;
    }
    return isAllowedAsConstantValue(expression);
  }


  /**
   * The baseline set holds namespace, constant, class and class-constant references, numbers,
   * strings, heredocs and unary expressions.
   */
  static final TokenSet CONSTANT_SCALARS_ONLY = TokenSet.orSet(
    TokenSet.create(
      PhpElementTypes.NS_REFERENCE, // Namespace refs
      PhpElementTypes.CONSTANT_REF, // Constants refs
      PhpElementTypes.CLASS_REFERENCE,
      PhpElementTypes.CLASS_CONSTANT_REFERENCE,
      PhpElementTypes.NUMBER,
      PhpElementTypes.STRING,
      PhpElementTypes.HEREDOC
    ),
     PhpElementTypes.UNARY_EXPRESSIONS);

  /**
   * On top of the baseline set, this adds binary, ternary and parenthesized expressions, array
   * literals with their parts, and array access.
   */
  static final TokenSet CONSTANT_SCALAR_EXPRESSIONS = TokenSet.orSet(
      TokenSet.create(
              PhpElementTypes.STATIC_SCALAR,
              PhpElementTypes.ARRAY_ACCESS_EXPRESSION,
              PhpElementTypes.ARRAY_INDEX,
              PhpElementTypes.ARRAY_CREATION_EXPRESSION,
              PhpElementTypes.HASH_ARRAY_ELEMENT,
              PhpElementTypes.ARRAY_KEY,
              PhpElementTypes.ARRAY_VALUE,
              PhpElementTypes.PARENTHESIZED_EXPRESSION,
              PhpElementTypes.TERNARY_EXPRESSION
      ),
      CONSTANT_SCALARS_ONLY,
      PhpElementTypes.BINARY_EXPRESSIONS
  );

  static final TokenSet PARAMETER_EXPRESSIONS = TokenSet.orSet(
      CONSTANT_SCALAR_EXPRESSIONS,
      TokenSet.create(PhpElementTypes.FUNCTION_CALL, PhpElementTypes.PARAMETER_LIST)
  );
}
