/*
 * Decides whether a PHP expression may appear where the language needs a value fixed before run
 * time: field defaults, class and namespace constants, static variables, parameter defaults and
 * attribute arguments. Two walkers do the work. One is a PhpElementVisitor in
 * isAllowedAsFieldDefaultValue that descends only into array, operator and parenthesized nodes.
 * The other is checkStaticAllowedExpression, which walks the whole subtree and rejects any PHP
 * element whose type lies outside a given TokenSet. Those sets nest by the project's language
 * level, read from project configuration on each call, and static closures and first-class
 * callables get extra predicate checks.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpLanguageLevelInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionScalarArgument;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public final class PhpCodeValidationUtil {

  private PhpCodeValidationUtil() {
  }

  /**
   * Starts from true and clears the shared flag whenever a visited node is disallowed; the result
   * is the flag after the walk. A child is judged only when an override calls acceptChildren on
   * its parent, so whole subtrees are accepted or rejected at the node that handles them.
   */
  public static boolean isAllowedAsFieldDefaultValue(@NotNull PsiElement expression) {

    // The level decides which of the two gating features, CONSTANT_SCALAR_EXPRESSIONS and
    // CLOSURES_IN_CONSTANT_EXPRESSIONS, the overrides below honour.
    PhpLanguageLevel level = PhpProjectConfigurationFacade.getInstance(expression.getProject()).getLanguageLevel();

    // A Ref is used so the anonymous visitor can update the result from inside its methods.
    final Ref<Boolean> isAllowed = new Ref<Boolean>(true);

    expression.accept(new PhpElementVisitor() {
      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
        // constants *are* allowed in field default values and parameter default values
      }

      @Override
      public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
        // class constants *are* allowed in field default values and parameter default values
      }

      @Override
      public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
        // A plain literal such as 'abc' has no PSI children, but an interpolated one such as
        // "a{$b}" does, and that makes it fail.
        if (expression.getChildren().length != 0) {
          // string with embedded expressions
          isAllowed.set(false);
        }
      }

      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        // The array literal itself passes; its elements are judged through the HASH_ARRAY_ELEMENT,
        // ARRAY_KEY and ARRAY_VALUE branch of visitPhpElement.
        expression.acceptChildren(this);
      }

      @Override
      public void visitPhpExpression(PhpExpression expression) {
        // When closures are allowed in constant expressions, a static closure on the right of an
        // assignment is accepted without looking into its body.
        if (level.hasFeature(PhpLanguageFeature.CLOSURES_IN_CONSTANT_EXPRESSIONS) &&
            isStaticClosureAssignment(expression)) {
          isAllowed.set(true);
          return;
        }
        IElementType expressionType = expression.getNode().getElementType();
        // Numbers are accepted with no further work; any other expression goes on to the base
        // visitor's default handling.
        if (!PhpElementTypes.NUMBER.equals(expressionType)) {
          super.visitPhpExpression(expression);
        }
      }

      // First-class callables need the closures feature and must also pass the full subtree check
      // with the callable-aware set. There, a function callable needs a name node, and a method
      // callable must be static on a named class and resolve to a Method.
      @Override
      public void visitPhpCallableFunction(PhpCallableFunction reference) {
        // first-class callables
        if (!level.hasFeature(PhpLanguageFeature.CLOSURES_IN_CONSTANT_EXPRESSIONS) ||
            !checkStaticAllowedExpression(reference, CONSTANT_SCALAR_EXPRESSIONS_WITH_CALLABLES)) {
          isAllowed.set(false);
        }
      }

      // Method callables take exactly the same path, and checkStaticAllowedExpression then applies
      // the stricter method rules.
      @Override
      public void visitPhpCallableMethod(PhpCallableMethod reference) {
        // first-class callables
        visitPhpCallableFunction(reference);
      }

      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        // "new" operator in field default value is prohibited
        isAllowed.set(false);
      }

      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        // without constant scalar expressions only signed numbers are allowed
        if (level.hasFeature(PhpLanguageFeature.CONSTANT_SCALAR_EXPRESSIONS)) {
          // any unary form is allowed; only its operand is judged
          expr.acceptChildren(this);
          return;
        }
        // Below constant scalar expressions, only a sign directly on a number literal is accepted:
        // -5 and +3 pass, but -FOO, !5 or a missing operation clear the flag.
        PsiElement operation = expr.getOperation();
        if (operation != null) {
          IElementType operationType = operation.getNode().getElementType();
          if (PhpTokenTypes.opMINUS.equals(operationType) || PhpTokenTypes.opPLUS.equals(operationType)) {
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
      public void visitPhpElement(PhpPsiElement element) {
        // Array structure nodes are always descended. Index, access, binary, unary, ternary and
        // parenthesized nodes are descended only with constant scalar expressions. Anything else
        // fails, except doc comments, which are skipped.
        IElementType elementType = element.getNode().getElementType();
        if (PhpElementTypes.HASH_ARRAY_ELEMENT.equals(elementType) || // "677=>77" does not count as keys are allowed
            PhpElementTypes.ARRAY_KEY.equals(elementType) || PhpElementTypes.ARRAY_VALUE.equals(elementType)) {
          element.acceptChildren(this);
        } else if (level.hasFeature(PhpLanguageFeature.CONSTANT_SCALAR_EXPRESSIONS) && (
          PhpElementTypes.ARRAY_INDEX.equals(elementType) ||
          PhpElementTypes.ARRAY_ACCESS_EXPRESSION.equals(elementType) ||
          PhpElementTypes.BINARY_EXPRESSIONS.contains(elementType) ||
          PhpElementTypes.UNARY_EXPRESSIONS.contains(elementType) ||
          PhpElementTypes.TERNARY_EXPRESSION == elementType ||
          PhpElementTypes.PARENTHESIZED_EXPRESSION == elementType)) {
          element.acceptChildren(this);
        }
        else {
          // other elements are not allowed
          if (!(element instanceof PhpDocComment)) {
            isAllowed.set(false);
          }
        }
      }

      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        // An enum case property read such as Suit::Hearts->value is accepted outright; other field
        // references get the base visitor's handling.
        if (!isEnumFieldReference(fieldReference)) {
          super.visitPhpFieldReference(fieldReference);
        }
      }
    });
    return isAllowed.get();
  }

  /**
   * Returns the widest set the level supports: with callables, then constant scalar expressions,
   * otherwise scalars only.
   */
  @NotNull
  private static TokenSet getAllowedConstantExpressionTokens(@NotNull PhpLanguageLevel level) {
    if (level.hasFeature(PhpLanguageFeature.CLOSURES_IN_CONSTANT_EXPRESSIONS)) {
      return CONSTANT_SCALAR_EXPRESSIONS_WITH_CALLABLES;
    }
    if (level.hasFeature(PhpLanguageFeature.CONSTANT_SCALAR_EXPRESSIONS)) {
      return CONSTANT_SCALAR_EXPRESSIONS;
    }
    return CONSTANT_SCALARS_ONLY;
  }

  /**
   * Parameter values get the callable-extended parameter set only when the closures feature is on.
   */
  @NotNull
  private static TokenSet getAllowedParameterExpressionTokens(@NotNull PhpLanguageLevel level) {
    return level.hasFeature(PhpLanguageFeature.CLOSURES_IN_CONSTANT_EXPRESSIONS)
           ? PARAMETER_EXPRESSIONS_WITH_CALLABLES : PARAMETER_EXPRESSIONS;
  }

  /**
   * Class constants and namespace constants follow the same rules, both delegating to
   * isAllowedAsConstantValue.
   */
  public static boolean isAllowedAsClassConstantValue(@NotNull PsiElement expression) {
    return isAllowedAsConstantValue(expression);
  }

  public static boolean isAllowedAsNamespaceConstantValue(@NotNull PsiElement expression) {
    return isAllowedAsConstantValue(expression);
  }

  /**
   * The checks run in order. A static closure used as a parameter default is accepted first. A
   * lone key => value element is then rejected. Static closures in assignments or in closure- or
   * callable-typed attribute arguments are accepted at the closures level. Everything else must
   * pass the token walk for the current level.
   */
  public static boolean isAllowedAsConstantValue(@NotNull PsiElement expression) {
    if (isSupportedConstClosureExpressionDefaultValue(expression, true, true)) {
      return true;
    }
    // a "key => value" element on its own is not a constant value
    if (PhpPsiUtil.isOfType(expression, PhpElementTypes.HASH_ARRAY_ELEMENT)) {
      return false;
    }

    PhpLanguageLevel level = PhpProjectConfigurationFacade.getInstance(expression.getProject()).getLanguageLevel();

    if (level.hasFeature(PhpLanguageFeature.CLOSURES_IN_CONSTANT_EXPRESSIONS)) {
      if (isStaticClosureAssignment(expression) || isConstClosureAttributeArgument(expression)) {
        return true;
      }
    }

    TokenSet check = getAllowedConstantExpressionTokens(level);
    return checkStaticAllowedExpression(expression, check);
  }

  /**
   * Base set for the oldest levels. NEW_EXPRESSION and INFIX_EXPRESSION are listed here, but
   * checkStaticAllowedExpression still requires new to name its class by an identifier and vets
   * each argument.
   */
  private static final TokenSet CONSTANT_SCALARS_ONLY = TokenSet.orSet(
    TokenSet.create(PhpElementTypes.NS_REFERENCE, PhpElementTypes.CONSTANT_REF, PhpElementTypes.CLASS_REFERENCE,
                    PhpElementTypes.CLASS_CONSTANT_REFERENCE, PhpElementTypes.NEW_EXPRESSION,
                    PhpElementTypes.NUMBER, PhpElementTypes.STRING, PhpElementTypes.HEREDOC,
                    PhpElementTypes.INFIX_EXPRESSION
    )
  );
  /**
   * Adds array literals and their parts, indexing, parentheses, ternaries and every binary
   * expression type on top of the scalar-only set.
   */
  public static final TokenSet CONSTANT_SCALAR_EXPRESSIONS = TokenSet.orSet(
    TokenSet.create(PhpElementTypes.STATIC_SCALAR, PhpElementTypes.ARRAY_ACCESS_EXPRESSION, PhpElementTypes.ARRAY_INDEX, PhpElementTypes.ARRAY_CREATION_EXPRESSION,
                    PhpElementTypes.HASH_ARRAY_ELEMENT, PhpElementTypes.ARRAY_KEY, PhpElementTypes.ARRAY_VALUE, PhpElementTypes.PARENTHESIZED_EXPRESSION,
                    PhpElementTypes.TERNARY_EXPRESSION
    ),
    CONSTANT_SCALARS_ONLY,
    PhpElementTypes.BINARY_EXPRESSIONS
  );

  private static final TokenSet FIRST_CLASS_CALLABLE_EXPRESSIONS = TokenSet.create(
    PhpElementTypes.CALLABLE_FUNCTION,
    PhpElementTypes.CALLABLE_METHOD
  );

  private static final TokenSet CONSTANT_SCALAR_EXPRESSIONS_WITH_CALLABLES = TokenSet.orSet(
    CONSTANT_SCALAR_EXPRESSIONS,
    FIRST_CLASS_CALLABLE_EXPRESSIONS
  );

  /**
   * Parameter values may additionally contain function calls, their parameter lists and variables,
   * beyond what constants allow.
   */
  static final TokenSet PARAMETER_EXPRESSIONS = TokenSet.orSet(
    CONSTANT_SCALAR_EXPRESSIONS,
    TokenSet.create(
      PhpElementTypes.FUNCTION_CALL,
      PhpElementTypes.PARAMETER_LIST,
      PhpStubElementTypes.VARIABLE)
  );

  private static final TokenSet PARAMETER_EXPRESSIONS_WITH_CALLABLES = TokenSet.orSet(
    PARAMETER_EXPRESSIONS,
    FIRST_CLASS_CALLABLE_EXPRESSIONS
  );

  /**
   * True for a static closure host expression that has an assignment token among its earlier
   * siblings, as in the value after = in a constant declaration.
   */
  public static boolean isStaticClosureAssignment(PsiElement element) {
    return isStaticFunctionHostExpression(element) && PhpPsiUtil.findPrevSiblingOfAnyType(element, PhpTokenTypes.opASGN) != null;
  }

  public static boolean isConstClosureAttributeArgument(PsiElement element) {
    return isStaticFunctionHostExpression(element) && isClosureOrCallableAttributeArgument(element);
  }

  /**
   * Either the attribute parameter's expected type is Closure or callable, or the callable simply
   * sits anywhere inside an attribute.
   */
  public static boolean isConstCallableAttributeArgument(PsiElement element) {
    return isSupportedConstCallableExpression(element) &&
           (isClosureOrCallableAttributeArgument(element) || PhpPsiUtil.getParentOfClass(element, PhpAttribute.class) != null);
  }

  /**
   * Finds the element's position among the attribute's parameters and reads the argument at the
   * same index. The check relies on getParameters and getArguments being aligned. It succeeds only
   * when the expected scalar argument type, made global, equals Closure or callable, and an
   * element not found directly among the parameters gives false.
   */
  private static boolean isClosureOrCallableAttributeArgument(PsiElement element) {
    PhpAttribute attribute = PhpPsiUtil.getParentOfClass(element, PhpAttribute.class);
    if (attribute != null) {
      int argIdx = ArrayUtil.find(attribute.getParameters(), element);
      if (argIdx >= 0) {
        PhpAttribute.PhpAttributeArgument argument = attribute.getArguments().get(argIdx);
        if (argument.getArgument() instanceof PhpExpectedFunctionScalarArgument arg) {
          final PhpType type = PhpType.from(arg.getType()).global(element.getProject());
          return type.equals(PhpType.CLOSURE) || type.equals(PhpType.CALLABLE);
        }
      }
    }
    return false;
  }

  /**
   * Unwraps parentheses first, then accepts the node itself or any descendant being a callable, so
   * a callable nested deep in an array also counts.
   */
  public static boolean isFirstClassCallableExpression(@NotNull PsiElement element) {
    element = PhpPsiUtil.unparenthesize(element);
    return element instanceof PhpCallableFunction ||
           PhpPsiUtil.isOfType(element, PhpElementTypes.CALLABLE_FUNCTION, PhpElementTypes.CALLABLE_METHOD) ||
           PsiTreeUtil.findChildOfType(element, PhpCallableFunction.class) != null;
  }

  /**
   * After unwrapping, only the element itself or the first nested callable that findChildOfType
   * returns is judged; further callables in the subtree are not looked at here.
   */
  public static boolean isSupportedConstCallableExpression(@NotNull PsiElement element) {
    element = PhpPsiUtil.unparenthesize(element);
    if (element instanceof PhpCallableMethod callableMethod) {
      return isSupportedConstCallableMethod(callableMethod);
    }
    else if (element instanceof PhpCallableFunction callableFunction) {
      return isSupportedConstCallableFunction(callableFunction);
    }
    else {
      PhpCallableFunction nested = PsiTreeUtil.findChildOfType(element, PhpCallableFunction.class);
      if (nested instanceof PhpCallableMethod callableMethod) {
        return isSupportedConstCallableMethod(callableMethod);
      }
      return nested != null && isSupportedConstCallableFunction(nested);
    }
  }

  /**
   * A function callable counts only when it has a name node.
   */
  private static boolean isSupportedConstCallableFunction(@NotNull PhpCallableFunction callableFunction) {
    return callableFunction.getNameNode() != null;
  }

  /**
   * Foo::bar(...) can pass, but a non-static method, a class given by something other than a
   * ClassReference, such as a variable, or a target that does not resolve to a Method fails.
   */
  private static boolean isSupportedConstCallableMethod(@NotNull PhpCallableMethod callableMethod) {
    if (callableMethod.getNameNode() == null || !callableMethod.isStatic()) {
      return false;
    }
    PhpExpression classReference = callableMethod.getClassReference();
    if (!(classReference instanceof ClassReference)) {
      return false;
    }
    return callableMethod.resolve() instanceof Method;
  }

  /**
   * Matches an expression whose first child is a Function carrying a static keyword child, that
   * is, static function or static fn.
   */
  private static boolean isStaticFunctionHostExpression(PsiElement element) {
    return element instanceof PhpExpression expression &&
           expression.getFirstChild() instanceof Function function &&
           PhpPsiUtil.getChildOfType(function, PhpTokenTypes.kwSTATIC) != null;
  }

  /**
   * True only when defaultValue is the default of the non-variadic parameter containing it, and
   * the closures feature is on if enforced. It must also be a CLOSURE expression wrapping a
   * closure Function, whose first token must be static if enforceStatic is set. A null input gives
   * false.
   */
  public static boolean isSupportedConstClosureExpressionDefaultValue(
    @Nullable PsiElement defaultValue,
    boolean enforceLanguageLevel,
    boolean enforceStatic
  ) {
    Parameter parameter = PhpPsiUtil.getParentOfClass(defaultValue, Parameter.class);
    return defaultValue != null &&
           parameter != null &&
           !parameter.isVariadic() &&
           parameter.getDefaultValue() == defaultValue &&
           (!enforceLanguageLevel || PhpLanguageFeature.CLOSURES_IN_CONSTANT_EXPRESSIONS.isSupported(defaultValue.getProject())) &&
           defaultValue instanceof PhpExpressionImpl exp &&
           exp.getIElementType() == PhpElementTypes.CLOSURE &&
           exp.getFirstPsiChild() instanceof Function fct &&
           (fct.isClosure() && (!enforceStatic || fct.getFirstChild().getNode().getElementType() == PhpTokenTypes.kwSTATIC));
  }

  /**
   * Same parameter and level gate as the closure variant, but the default must be a supported
   * named function or static method callable.
   */
  public static boolean isSupportedConstCallableExpressionDefaultValue(
    @Nullable PsiElement defaultValue,
    boolean enforceLanguageLevel
  ) {
    Parameter parameter = PhpPsiUtil.getParentOfClass(defaultValue, Parameter.class);
    return defaultValue != null &&
           parameter != null &&
           !parameter.isVariadic() &&
           parameter.getDefaultValue() == defaultValue &&
           (!enforceLanguageLevel || PhpLanguageFeature.CLOSURES_IN_CONSTANT_EXPRESSIONS.isSupported(defaultValue.getProject())) &&
           isSupportedConstCallableExpression(defaultValue);
  }

  /**
   * Walks every descendant and stops at the first rejection. Tokens and other non-PHP elements
   * pass the type test. Doc elements, parameter lists, magic constants and enum case property
   * reads are exempt from the set membership test.
   */
  public static boolean checkStaticAllowedExpression(@NotNull PsiElement expression, final TokenSet allowed) {
    final Ref<Boolean> isAllowed = new Ref<Boolean>(true);

    expression.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        IElementType type = element.getNode().getElementType();
        if (!(element instanceof PhpDocComment) &&
            !(type instanceof PhpDocElementType) &&
            element instanceof PhpPsiElement &&
            !(element instanceof PhpDocTag) &&
            !(element instanceof ParameterList) &&
            !PhpLanguageLevelInspection.isMagicConstant((PhpPsiElement)element) &&
            !allowed.contains(type) &&
            !isEnumFieldReference(element)) {
          isAllowed.set(false);
          stopWalking();
        } else if (element instanceof PhpCallableMethod callableMethod) {
          if (!isSupportedConstCallableMethod(callableMethod)) {
            isAllowed.set(false);
            stopWalking();
          }
        }
        else if (element instanceof PhpCallableFunction callableFunction) {
          if (!isSupportedConstCallableFunction(callableFunction)) {
            isAllowed.set(false);
            stopWalking();
          }
        } else if (element instanceof NewExpression) {
          ClassReference classReference = ((NewExpression)element).getClassReference();
          // the instantiated class must be named by an identifier
          if (classReference != null && !PhpPsiUtil.isOfType(classReference.getNameNode(), PhpTokenTypes.IDENTIFIER)) {
            isAllowed.set(false);
            stopWalking();
          }
        }
        // Arguments of new and of attributes are each checked recursively against the same set,
        // and any spread argument (...$args) rejects the whole expression.
        if ((element instanceof NewExpression || element instanceof PhpAttribute) &&
            ContainerUtil
              .exists(((ParameterListOwner)element).getParameters(), argument -> PhpPsiUtil.isArgumentUnpacking(argument) ||
                                                                                 !checkStaticAllowedExpression(argument, allowed))) {
          isAllowed.set(false);
          stopWalking();
        }
        // Continues into children unless stopWalking was called above.
        super.visitElement(element);
      }
    });
    return isAllowed.get();
  }

  /**
   * Matches a -> property read whose class part is an enum case reference, such as
   * Suit::Hearts->name.
   */
  public static boolean isEnumFieldReference(@NotNull PsiElement element) {
    return element instanceof FieldReference &&
           ((FieldReference)element).getReferenceType().isDynamic() &&
           isEnumReference(((FieldReference)element).getClassReference());
  }

  /**
   * Requires Class::CASE written with a direct class reference that resolves strictly to at least
   * one PhpEnumCase; an unresolved case gives false.
   */
  private static boolean isEnumReference(@Nullable PhpExpression reference) {
    if (reference instanceof ClassConstantReference) {
      PhpExpression classReference = ((ClassConstantReference)reference).getClassReference();
      if (classReference instanceof ClassReference) {
        return !((ClassConstantReference)reference).multiResolveStrict(PhpEnumCase.class).isEmpty();
      }
    }
    return false;
  }

  /**
   * Static variable initialisers use the constant scalar expression set whatever the project's
   * language level is.
   */
  public static boolean isAllowedAsStaticValue(@NotNull PsiElement expression) {
    return checkStaticAllowedExpression(expression, CONSTANT_SCALAR_EXPRESSIONS);
  }

  /**
   * Only expressions the refactoring utility considers extractable are judged by the token walk;
   * anything else, including non-expression elements, is refused.
   */
  public static boolean isAllowedAsParameterValue(@NotNull PsiElement expression) {
    if (expression instanceof PhpExpression && PhpRefactoringUtil.isExtractableExpression((PhpExpression)expression)) {
      PhpLanguageLevel level = PhpProjectConfigurationFacade.getInstance(expression.getProject()).getLanguageLevel();
      return checkStaticAllowedExpression(expression, getAllowedParameterExpressionTokens(level));
    }
    return false;
  }

}
