/*
 * Builds a PSI visitor that walks PHP code and, for each syntax construct tied to a language
 * feature, reports whether the project's configured language level supports it. Each visitor
 * method recognises one construct, picks the element to highlight and passes both to checkFeature,
 * which is the only place that reads the project's language level. The visitor keeps no state of
 * its own beyond the captured ProblemsHolder, so elements can be visited in any order. Every
 * problem it registers carries a quick fix that switches the project to a level offering the
 * feature.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.quickfix.PhpSwitchLanguageLevelQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inspection entry point; all the logic lives in the visitor built by buildVisitor and the shared
 * checkFeature helper.
 */
public class PhpLanguageLevelInspection extends PhpInspection {
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    // Each override handles one PSI element kind and reports through the captured holder; none of
    // them stores results between visits.
    PhpElementVisitor phpElementVisitor = new PhpElementVisitor() {
      @Override
      public void visitPhpParameter(final Parameter parameter) {
        if (parameter.isVariadic()) {
          checkFeature(holder, PhpLanguageFeature.VARIADIC_FUNCTIONS, parameter);
        }
        // scalar type hints
        final String type = parameter.getDeclaredType().toString();
        // The grandparent test skips parameters whose grandparent is a PhpDocMethod. "array" and
        // "callable" are filtered out before isPrimitiveType is asked, so only the remaining
        // primitive names reach the scalar-hint check, which highlights the parameter's first PSI
        // child rather than the whole parameter.
        if (!(parameter.getParent().getParent() instanceof PhpDocMethod)
            && !type.equals("array")
            && !type.equals("callable")
            && PhpType.isPrimitiveType(type)) {
          checkFeature(holder, PhpLanguageFeature.SCALAR_TYPE_HINTS,
              parameter.getFirstPsiChild());
        }
      }

      @Override
      public void visitPhpFunction(Function function) {
        // Functions without a declared return type produce no report.
        final PsiElement returnType = function.getReturnTypeDecl();
        if (returnType != null) {
          checkFeature(holder, PhpLanguageFeature.RETURN_TYPES, returnType);
        }
      }

      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        if (expression.isShortSyntax()) {
          checkFeature(holder, PhpLanguageFeature.SHORT_ARRAY_SYNTAX, expression);
        }
      }

      @Override
      public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
        // Only array access on a call result counts, as in foo()[0]; access on a variable returns
        // early.
        final PhpPsiElement value = expression.getValue_2();
        if (!(value instanceof FunctionReference)) {
          return;
        }
        // The highlight is narrowed to the first "{" or "[" after the call; if none is found, the
        // whole access expression is highlighted instead.
        final PsiElement elementToHighlight = PhpPsiUtil.findNextSiblingOfAnyType(value, PhpTokenTypes.chLBRACE, PhpTokenTypes.chLBRACKET);
        checkFeature(holder, PhpLanguageFeature.ARRAY_DEREFERENCING, elementToHighlight != null ? elementToHighlight : expression);
      }

      @Override
      public void visitPhpBreak(PhpBreak breakStatement) {
        checkBreakContinueArgument(breakStatement.getArgument(), PhpLanguageFeature.VAR_BREAK_ARGUMENT, PhpLanguageFeature.VAR_BREAK_ZERO_ARGUMENT);
      }

      @Override
      public void visitPhpFinally(Finally element) {
        checkFeature(holder, PhpLanguageFeature.FINALLY, element);
      }

      @Override
      public void visitPhpClassConstantReference(ClassConstantReference expression) {
        // Matches the trailing class keyword of a constant reference such as Foo::class, and
        // highlights only that keyword.
        final PsiElement child = expression.getLastChild();
        if (child != null && child.getNode().getElementType() == PhpTokenTypes.kwCLASS) {
          checkFeature(holder, PhpLanguageFeature.CLASS_NAME_CONST, child);
        }
      }

      @Override
      public void visitPhpEmpty(PhpEmpty expression) {
        // An empty() argument that is a variable, field reference or array access is always
        // allowed; anything else, e.g. empty(foo()), needs the broader feature. An empty() with no
        // PSI child reports nothing.
        final PhpPsiElement child = expression.getFirstPsiChild();
        if (child != null
            && !(child instanceof Variable)
            && !(child instanceof FieldReference)
            && !(child instanceof ArrayAccessExpression)) {
          checkFeature(holder, PhpLanguageFeature.EMPTY_ANY_EXPRESSION, child);
        }
      }

      @Override
      public void visitPhpArrayIndex(ArrayIndex expression) {
        // Indexing straight into an array literal or a string literal, as in [1, 2][0] or
        // "abc"[0], is reported on the parent access expression, not on the index.
        final PhpPsiElement prev = expression.getPrevPsiSibling();
        if (prev != null && (prev instanceof ArrayCreationExpression || prev instanceof StringLiteralExpression)) {
          checkFeature(holder, PhpLanguageFeature.IMMEDIATE_DEREFERENCING, expression.getParent());
        }
      }

      @Override
      public void visitPhpYield(PhpYield element) {
        checkFeature(holder, PhpLanguageFeature.GENERATORS, element);
      }

      @Override
      public void visitPhpContinue(PhpContinue continueStatement) {
        checkBreakContinueArgument(continueStatement.getArgument(), PhpLanguageFeature.VAR_CONTINUE_ARGUMENT, PhpLanguageFeature.VAR_CONTINUE_ZERO_ARGUMENT);
      }

      // Shared by break and continue: each caller passes its own pair of features. With no
      // argument nothing is checked.
      private void checkBreakContinueArgument(@Nullable PsiElement argument,
                                              @NotNull PhpLanguageFeature argumentFeature,
                                              @NotNull PhpLanguageFeature zeroArgumentFeature) {
        if (argument == null) {
          return;
        }

        PsiElement element;
        if (argument instanceof ParenthesizedExpression) {
          // Parentheses are stripped only to inspect the value's element type; the problem is
          // still reported on the original argument.
          element = ((ParenthesizedExpression)argument).unparenthesize();
        }
        else {
          element = argument;
        }
        // Any non-literal argument, such as break $n, needs the variable-argument feature, and no
        // further checks are made.
        if (PhpElementTypes.NUMBER != element.getNode().getElementType()) {
          checkFeature(holder, argumentFeature, argument);
          return;
        }
        final Integer i = PhpCodeInsightUtil.toInt(element);
        // A numeric literal that toInt cannot convert, or that is zero or negative, needs the
        // zero-argument feature; break 0 is reported, while break 2 passes silently.
        if (i == null || i <= 0) {
          checkFeature(holder, zeroArgumentFeature, argument);
        }
      }

      @Override
      public void visitPhpClass(PhpClass clazz) {
        if (clazz.isTrait()) {
          // A trait declaration is highlighted on the class's first child rather than the whole
          // body.
          checkFeature(holder, PhpLanguageFeature.TRAITS, clazz.getFirstChild());
        }
      }

      @Override
      public void visitPhpVariable(final Variable variable) {
        // Only uses of $this count, not declarations. Only the nearest enclosing Function is
        // examined, so $this directly inside a closure is reported even when that closure sits in
        // a method.
        if (!variable.isDeclaration() && PhpLangUtil.equalsVariableNames("this", variable.getName())) {
          final Function function = (Function) PhpPsiUtil.getParentByCondition(variable, Function.INSTANCEOF);
          if (function != null && function.isClosure()) { // is in closure
            checkFeature(holder, PhpLanguageFeature.THIS_IN_CLOSURE, variable);
          }
        }
      }

      @Override
      public void visitPhpClassReference(ClassReference classReference) {
        // As with $this, only the nearest enclosing Function decides whether the reference is
        // inside a closure.
        final Function function = (Function) PhpPsiUtil.getParentByCondition(classReference, Function.INSTANCEOF);
        if (function != null && function.isClosure()) {
          final String name = classReference.getName();
          // The three name checks are independent ifs, but a name can equal at most one of them,
          // so a reference is reported at most once.
          if (name != null) {
            if (name.equals("self")) {
              checkFeature(holder, PhpLanguageFeature.SELF_IN_CLOSURE, classReference);
            }
            if (name.equals("static")) {
              checkFeature(holder, PhpLanguageFeature.STATIC_IN_CLOSURE, classReference);
            }
            if (name.equals("parent")) {
              checkFeature(holder, PhpLanguageFeature.PARENT_IN_CLOSURE, classReference);
            }
          }
        }
      }

      public void visitPhpNewExpression(NewExpression expression) {
        // Argument checks run for every new expression before the member-access check.
        checkCallParameterList(expression);
        final PsiElement parent = expression.getParent();
        // Reported only when the new expression's direct parent is a field or method reference.
        if (parent instanceof FieldReference || parent instanceof MethodReference) {
          checkFeature(holder, PhpLanguageFeature.CLASS_MEMBER_ACCESS_ON_INSTANTIATION, expression);
        }
      }

      public void visitPhpMethod(Method method) {
        // Gives methods the return-type check from visitPhpFunction, then lets the base visitor
        // continue its own handling of methods.
        visitPhpFunction(method);
        super.visitPhpMethod(method);
      }

      public void visitPhpMethodReference(MethodReference reference) {
        checkCallParameterList(reference);
        // For static calls, the PSI sibling after the first child is checked; only a non-empty
        // string literal in that position is reported.
        if (reference.isStatic()) {
          final PhpPsiElement child = reference.getFirstPsiChild();
          if (child != null) {
            final PhpPsiElement ref = child.getNextPsiSibling();
            if (ref instanceof StringLiteralExpression && ref.getTextLength() > 0) {
              checkFeature(holder, PhpLanguageFeature.LITERAL_IN_STATIC_CALL, ref);
            }
          }
        }
      }

      public void visitPhpFunctionCall(FunctionReference reference) {
        checkCallParameterList(reference);
      }

      // Shared by new expressions, method calls and function calls. A missing parameter list is
      // skipped.
      private void checkCallParameterList(@NotNull ParameterListOwner parameterListOwner) {
        final ParameterList parameterList = parameterListOwner.getParameterList();
        if (parameterList != null) {
          // Only one "&" token is looked up per parameter list, so several by-reference arguments
          // in a call give a single report.
          PsiElement bitOperator = PhpPsiUtil.getChildOfType(parameterList, PhpTokenTypes.opBIT_AND);
          if (bitOperator != null) {
            checkFeature(holder, PhpLanguageFeature.CALL_TIME_PASS_BY_REFERENCE, bitOperator);
          }
          // Likewise, only one "..." token in the list is reported, on the token itself.
          PsiElement unpacking = PhpPsiUtil.getChildOfType(parameterList, PhpTokenTypes.opVARIADIC);
          if (unpacking != null) {
            checkFeature(holder, PhpLanguageFeature.ARGUMENT_UNPACKING, unpacking);
          }
        }
      }

      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        // The operator token is classified once per expression; at most one of the three token
        // types can match, and the report highlights the operator rather than the operands.
        final PsiElement operation = expression.getOperation();
        if (operation.getNode().getElementType() == PhpTokenTypes.opEXP) {
          checkFeature(holder, PhpLanguageFeature.EXPONENTIATION, operation);
        }
        if (operation.getNode().getElementType() == PhpTokenTypes.opSPACESHIP) {
          checkFeature(holder, PhpLanguageFeature.SPACESHIP_OPERATOR, operation);
        }
        if (operation.getNode().getElementType() == PhpTokenTypes.opCOALESCE) {
          checkFeature(holder, PhpLanguageFeature.COALESCE_OPERATOR, operation);
        }
      }

      @Override
      public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
        // The "**=" compound assignment counts as the same exponentiation feature as the binary
        // "**" operator.
        if (expression.getOperationType() == PhpTokenTypes.opEXP_ASGN) {
          checkFeature(holder, PhpLanguageFeature.EXPONENTIATION, expression.getOperation());
        }
      }

      @Override
      public void visitPhpForeach(ForeachStatement expression) {
        // A list keyword as a child of the foreach statement marks list() destructuring in the
        // loop; super is still called so default visiting continues.
        PsiElement list = PhpPsiUtil.getChildOfType(expression, PhpTokenTypes.kwLIST);
        if (list != null) {
          checkFeature(holder, PhpLanguageFeature.FOREACH_LIST, list);
        }
        super.visitPhpForeach(expression);
      }

      @Override
      public void visitPhpExpression(PhpExpression expression) {
        // Numeric literals are matched by their text prefix, so a literal written as 0b101 is
        // reported while decimal and hex literals are not.
        if (expression.getNode().getElementType() == PhpElementTypes.NUMBER && expression.getText().startsWith("0b")) {
          checkFeature(holder, PhpLanguageFeature.BINARY_LITERAL, expression);
        }
      }

      @Override
      public void visitPhpUseList(PhpUseList expression) {
        // Only the first const or function keyword in the use list is found, so a statement like
        // "use function Foo\bar;" gives one report on that keyword.
        ASTNode node = expression.getNode().findChildByType(TokenSet.create(PhpTokenTypes.kwCONST, PhpTokenTypes.kwFUNCTION));
        if (node != null) {
          checkFeature(holder, PhpLanguageFeature.USE_FUNCTION_AND_CONST, node.getPsi());
        }
      }

      @Override
      public void visitPhpUse(PhpUse expression) {
        // A use statement with a PhpClass ancestor is a trait import inside a class body; it is
        // highlighted on the first child of its parent.
        if (PhpPsiUtil.getParentByCondition(expression, PhpClass.INSTANCEOF) != null) {
          checkFeature(holder, PhpLanguageFeature.TRAITS, expression.getParent().getFirstChild());
        }
      }

    };
    return phpElementVisitor;
  }

  /**
   * Called by every visitor branch. The project's language level is read on each call, so a
   * changed setting applies at the next inspection pass without rebuilding the visitor.
   */
  private static void checkFeature(@NotNull ProblemsHolder holder, @NotNull PhpLanguageFeature languageFeature, @NotNull PsiElement psiElement) {
    PhpLanguageLevel preferableLanguageLevel = PhpProjectConfigurationFacade.getInstance(holder.getProject()).getLanguageLevel();
    // Nothing is reported when the configured level already has the feature.
    if (!preferableLanguageLevel.hasFeature(languageFeature)) {
      // Levels are tried in the fixed order PHP530, PHP540, PHP550, PHP560, PHP700, and the first
      // one reporting the feature becomes the quick-fix target. For example, a feature that only
      // PHP550 and PHP560 have gives a fix to PHP550. If none of the five has it, the fix keeps
      // the project's current level.
      if (PhpLanguageLevel.PHP530.hasFeature(languageFeature)) {
        preferableLanguageLevel = PhpLanguageLevel.PHP530;
      }
      else if (PhpLanguageLevel.PHP540.hasFeature(languageFeature)) {
        preferableLanguageLevel = PhpLanguageLevel.PHP540;
      }
      else if (PhpLanguageLevel.PHP550.hasFeature(languageFeature)) {
        preferableLanguageLevel = PhpLanguageLevel.PHP550;
      }
      else if (PhpLanguageLevel.PHP560.hasFeature(languageFeature)) {
        preferableLanguageLevel = PhpLanguageLevel.PHP560;
      }
      else if (PhpLanguageLevel.PHP700.hasFeature(languageFeature)) {
        preferableLanguageLevel = PhpLanguageLevel.PHP700;
      }
      // The message comes from the feature itself; the quick fix only switches the project level
      // and does not edit the code.
      holder
          .registerProblem(psiElement, languageFeature.getNotSupportedErrorMessage(),
                           PhpSwitchLanguageLevelQuickFix.getInstance(preferableLanguageLevel));
    }
  }
}
