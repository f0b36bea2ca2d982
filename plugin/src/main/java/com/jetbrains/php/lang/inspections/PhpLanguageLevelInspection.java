/*
 * Reports PHP constructs that the project's configured language level does not support, and names
 * that newer levels reserve. buildVisitor creates a visitor that reads the project's language
 * level and the tracker's used-feature set once. Each visit method matches one construct and
 * passes the feature and a target element to checkFeature. checkFeature records the feature and,
 * when the current level lacks it, registers a problem whose quick fix switches to the first level
 * that has the feature. The reserved-name checks register their problems directly, with no fix,
 * and the options panel only links to the PHP settings page.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.DataManager;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.options.ex.Settings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.TokenSet;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageFeatureUsagesTracker;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurable;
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
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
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
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.DeclareImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.PhpClassHierarchyUtils.processSuperMembers;
import static com.jetbrains.php.codeInsight.PhpCodeInsightUtil.toInt;
import static com.jetbrains.php.config.PhpLanguageFeature.*;
import static com.jetbrains.php.lang.PhpLangUtil.equalsClassNames;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chLBRACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chLBRACKET;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwABSTACT;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwCLASS;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwCONST;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwFUNCTION;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwLIST;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opBIT_AND;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opCOALESCE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opEXP;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opEXP_ASGN;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opSPACESHIP;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opVARIADIC;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.tsKEYWORDS;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.findNextSiblingOfAnyType;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getChildOfType;

public class PhpLanguageLevelInspection extends PhpInspection {
  /**
   * Names are stored upper-case so that isMagicConstant can match them after upper-casing the
   * element's name.
   */
  private static final java.util.Set<String> MAGIC_CONSTANTS = java.util.Set.of(
    "__LINE__", "__FILE__", "__DIR__", "__FUNCTION__", "__CLASS__", "__TRAIT__", "__METHOD__", "__NAMESPACE__", "__PROPERTY__");

  /**
   * Whether the element is a magic constant such as __LINE__ or __CLASS__, whose value depends on
   * where it is written (the names are case-insensitive).
   */
  public static boolean isMagicConstant(@NotNull PhpPsiElement element) {
    // Only constant references can be magic constants; any other element gets a null name and so
    // the method returns false.
    String name = element instanceof com.jetbrains.php.lang.psi.elements.ConstantReference ? element.getName() : null;
    // Upper-casing with the root locale makes the match case-insensitive and independent of the
    // default locale, e.g. "__line__" becomes "__LINE__" and matches.
    return name != null && MAGIC_CONSTANTS.contains(name.toUpperCase(java.util.Locale.ROOT));
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PsiElementVisitor visitor = new PhpElementVisitor() {
      // Every checkFeature call adds to this set, whether or not the feature is supported at the
      // current level.
      private final EnumSet<PhpLanguageFeature> myUsedFeatures = PhpLanguageFeatureUsagesTracker.getInstance()
        .getUsedFeatures(holder.getProject());
      // Read once when the visitor is built, so every check in this visitor compares against the
      // same level.
      private final PhpLanguageLevel myCurrentLevel = PhpProjectConfigurationFacade.getInstance(holder.getProject()).getLanguageLevel();

      @Override
      public void visitPhpFieldReference(FieldReference reference) {
        // A field reference used as the qualifier of a static member access counts as uniform
        // variable syntax.
        checkStaticReferenceAccess(reference);
        super.visitPhpFieldReference(reference);
      }

      @Override
      public void visitPhpParameter(Parameter parameter) {
        // A variadic parameter such as "...$args" needs variadic function support.
        if (parameter.isVariadic()) {
          checkFeature(VARIADIC_FUNCTIONS, parameter);
        }
        // PHPDoc @method declarations are not real PHP code, so their type hints are not held to
        // the language level; the variadic check above still applies to them.
        if (PhpPsiUtil.getParentByCondition(parameter, Function.INSTANCEOF) instanceof PhpDocMethod) {
          // Ignore type hints check for PHPDoc methods
          return;
        }
        String type = parameter.getDeclaredType().toStringResolved();
        // Only scalar type names count here: array, callable, null, resource and number are
        // excluded even if PhpType treats them as primitive. Hints such as int or string pass and
        // are reported on the parameter's first PSI child.
        if (!type.equalsIgnoreCase("array") && !type.equalsIgnoreCase("callable") && !type.equalsIgnoreCase("null") &&
            !type.equalsIgnoreCase("resource") && !type.equalsIgnoreCase("number") && PhpType.isPrimitiveType(type)) {
          checkFeature(SCALAR_TYPE_HINTS, parameter.getFirstPsiChild());
        }
        ClassReference classReference = (ClassReference)PhpPsiUtil.getChildByCondition(parameter, ClassReference.INSTANCEOF);
        // "object" counts as the built-in hint only when no class named object resolves; a project
        // class called object is left alone.
        if ("object".equalsIgnoreCase(type) && classReference != null && classReference.multiResolve(false).length == 0) {
          checkFeature(OBJECT_TYPE_HINT, classReference);
        }
        checkPhp7TypeHints(type, classReference);

        // Question mark stands before type hint - for nullable types syntax
        PsiElement quest = parameter.getTypeDeclaration() != null ? parameter.getTypeDeclaration().getFirstChild() : null;
        if (PhpPsiUtil.isOfType(quest, PhpTokenTypes.opQUEST)) {
          //if find class check after question mark
          PsiElement ref = PhpPsiUtil.getNextSiblingByCondition(quest, ClassReference.INSTANCEOF);
          if (ref != null) {
            // The range is relative to the parent of the question mark, so it runs from "?" to the
            // end of the class name. For "?Foo", with "?" at offset 0 and Foo at offset 1 with
            // length 3, the range is 0 to 4.
            TextRange range = TextRange.create(quest.getStartOffsetInParent(), ref.getStartOffsetInParent() + ref.getTextLength());
            checkFeature(NULLABLES, quest.getParent(), range);
          }
          else {
            // With no class reference after "?", as in "?int", only the question mark itself is
            // marked.
            checkFeature(NULLABLES, quest);
          }
        }
      }

      @Override
      public void visitPhpReturnType(PhpReturnType returnType) {
        if (returnType.isNullable()) {
          checkFeature(NULLABLES, returnType);
        }
        else {
          // At exactly PHP 7.0 return types exist, so only an unresolved "void" is reported. At
          // every other level the general return-type feature is checked.
          if (myCurrentLevel == PhpLanguageLevel.PHP700) {
            if ("void".equalsIgnoreCase(returnType.getDeclaredType().toStringResolved()) &&
                returnType.getClassReference().multiResolve(false).length == 0) {
              checkFeature(RETURN_VOID, returnType);
            }
          }
          else {
            checkFeature(RETURN_TYPES, returnType);
          }
          // Reserved names such as true, false and null are checked only for non-nullable return
          // types, because the nullable branch above returns no further checks, and not in a union
          // with other types where union types are supported.
          final CharSequence name = returnType.getClassReference().getNameCS();
          if (returnType.getClassReferences().size() == 1 || !myCurrentLevel.hasFeature(UNION_TYPES)) {
            checkPhp7TypeHints(name, returnType);
          }
        }
      }

      // Applies from PHP 7.0 up to, but not including, the first level that allows standalone null
      // and false types. It registers a plain problem without a quick fix and records no feature.
      private void checkPhp7TypeHints(@Nullable final CharSequence name, @Nullable final PsiElement psi) {
        if (psi != null && myCurrentLevel.isAtLeast(PhpLanguageLevel.PHP700) && !myCurrentLevel.hasFeature(STANDALONE_NULL_FALSE) &&
            (equalsClassNames(name, "true") || equalsClassNames(name, "false") || equalsClassNames(name, "null"))) {
          holder.registerProblem(psi, "Type hints with names true, false, and null are forbidden");
        }
      }

      @Override
      public void visitPhpField(Field field) {
        ASTNode node = field.getNameNode();
        // A class constant named with a keyword, e.g. "const LIST = 1;", needs keyword-name
        // support.
        if (field.isConstant() && node != null && tsKEYWORDS.contains(node.getElementType())) {
          checkFeature(KEYWORD_NAMES, node.getPsi());
        }
        if (field.isConstant()) {
          // A modifier list before a constant, as in "private const X = 1;", means the constant
          // has explicit visibility.
          PsiElement modifierList = PhpPsiUtil.getPrevSiblingByCondition(field, PhpModifierList.INSTANCEOF);
          if (modifierList != null) {
            checkFeature(CLASS_CONSTANT_VISIBILITY, modifierList);
          }
        }
      }

      @Override
      public void visitPhpFunction(Function function) {
        ASTNode node = function.getNameNode();
        // Functions and methods named with a keyword token are checked against keyword-name
        // support; visitPhpMethod calls this for methods too.
        if (node != null && tsKEYWORDS.contains(node.getElementType())) {
          checkFeature(KEYWORD_NAMES, node.getPsi());
        }
      }

      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        // Only the bracket form "[1, 2]" needs the feature; "array(1, 2)" is accepted at every
        // level.
        if (expression.isShortSyntax()) {
          checkFeature(SHORT_ARRAY_SYNTAX, expression);
        }
      }

      @Override
      public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
        PhpPsiElement value = expression.getValue_2();
        // Indexing the result of a call, e.g. "foo()[0]", is array dereferencing. The problem is
        // placed on the opening bracket or brace after the call, or on the whole expression if
        // none is found.
        if (value instanceof FunctionReference) {
          PsiElement target = findNextSiblingOfAnyType(value, chLBRACE, chLBRACKET);
          checkFeature(ARRAY_DEREFERENCING, target != null ? target : expression);
        }
      }

      @Override
      public void visitPhpBreak(PhpBreak breakStatement) {
        checkBreakContinueArgument(breakStatement.getArgument(), VAR_BREAK_ARGUMENT, VAR_BREAK_ZERO_ARGUMENT);
      }

      @Override
      public void visitPhpFinally(Finally element) {
        checkFeature(FINALLY, element);
      }

      @Override
      public void visitPhpClassConstantReference(ClassConstantReference expression) {
        final PsiElement child = expression.getLastChild();
        // "Foo::class" ends with the class keyword, and only that keyword is marked.
        if (PhpPsiUtil.isOfType(child, kwCLASS)) {
          checkFeature(CLASS_NAME_CONST, child);
        }
      }

      @Override
      public void visitPhpEmpty(PhpEmpty expression) {
        PhpPsiElement child = expression.getFirstPsiChild();
        // empty() on a variable, field or array element works at every level, while any other
        // argument, e.g. empty(foo()), needs the feature. An empty() with no argument is skipped.
        if (child != null
            && !(child instanceof Variable) && !(child instanceof FieldReference) && !(child instanceof ArrayAccessExpression)) {
          checkFeature(EMPTY_ANY_EXPRESSION, child);
        }
      }

      @Override
      public void visitPhpArrayIndex(ArrayIndex expression) {
        PhpPsiElement prev = expression.getPrevPsiSibling();
        // Indexing a literal directly, e.g. "[1, 2][0]" or "'abc'[0]", is immediate dereferencing;
        // the problem covers the whole access expression that holds the index.
        if (prev instanceof ArrayCreationExpression || prev instanceof StringLiteralExpression) {
          checkFeature(IMMEDIATE_DEREFERENCING, expression.getParent());
        }
      }

      @Override
      public void visitPhpYield(PhpYield element) {
        checkFeature(GENERATORS, element);
      }

      @Override
      public void visitPhpContinue(PhpContinue continueStatement) {
        checkBreakContinueArgument(continueStatement.getArgument(), VAR_CONTINUE_ARGUMENT, VAR_CONTINUE_ZERO_ARGUMENT);
      }

      // Shared by break and continue. A non-literal depth such as "break $n;" needs the
      // variable-argument feature, and a literal depth of zero or less, or one toInt gives no
      // value for, needs the zero-argument feature. A literal such as "break 2;" passes, and a
      // bare break with no argument is not checked.
      private void checkBreakContinueArgument(@Nullable PsiElement argument,
                                              @NotNull PhpLanguageFeature argumentFeature,
                                              @NotNull PhpLanguageFeature zeroArgumentFeature) {
        if (argument != null) {
          PsiElement element;
          if (argument instanceof ParenthesizedExpression) {
            // Parentheses are removed only to inspect the value, so "break (0);" is judged as 0,
            // but the problem still covers the parenthesized argument.
            element = ((ParenthesizedExpression)argument).unparenthesize();
          } else {
            element = argument;
          }
          if (!PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER)) {
            checkFeature(argumentFeature, argument);
          }
          else {
            Integer depth = toInt(element);
            if (depth == null || depth <= 0) {
              checkFeature(zeroArgumentFeature, argument);
            }
          }
        }
      }

      @Override
      public void visitPhpClass(PhpClass clazz) {
        if (clazz.isTrait()) {
          // Both trait and anonymous class problems are placed on the class's first child rather
          // than the whole body.
          checkFeature(TRAITS, clazz.getFirstChild());
        }
        if (clazz.isAnonymous()) {
          checkFeature(ANONYMOUS_CLASSES, clazz.getFirstChild());
        }

        final CharSequence name = clazz.getNameCS();
        final ASTNode node = clazz.getNameNode();
        // Anonymous classes may have no name node; the name checks then receive a null element and
        // do nothing.
        final PsiElement psi = node != null ? node.getPsi() : null;
        checkPhp7ClassName(name, psi);
        checkPhp71ClassName(name, psi);
        checkPhp72ClassName(name, psi);
      }

      @Override
      public void visitPhpVariable(Variable variable) {
        // Only uses of $this are checked, not declarations, and only when the nearest enclosing
        // function is a closure.
        if (!variable.isDeclaration() && PhpLangUtil.equalsVariableNames("this", variable.getName())) {
          Function f = (Function)PhpPsiUtil.getParentByCondition(variable, Function.INSTANCEOF);
          if (f != null && f.isClosure()) {
            checkFeature(THIS_IN_CLOSURE, variable);
          }
        }
      }

      @Override
      public void visitPhpClassReference(ClassReference classReference) {
        final Function f = (Function)PhpPsiUtil.getParentByCondition(classReference, Function.INSTANCEOF);
        // self, static and parent are checked only when the nearest enclosing function is a
        // closure; the comparison is case-sensitive.
        if (f != null && f.isClosure()) {
          final String name = classReference.getName();
          if (name != null) {
            if (name.equals("self")) {
              checkFeature(SELF_IN_CLOSURE, classReference);
            }
            if (name.equals("static")) {
              checkFeature(STATIC_IN_CLOSURE, classReference);
            }
            if (name.equals("parent")) {
              checkFeature(PARENT_IN_CLOSURE, classReference);
            }
          }
        }
      }

      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        // Constructor arguments get the same by-reference and unpacking checks as other calls.
        checkCallParameterList(expression);

        PsiElement parent = expression.getParent();
        // Matches "(new Foo)->bar()" and "(new Foo)->prop": the new expression is wrapped in
        // parentheses whose parent is a member access, and the problem covers the parenthesized
        // part.
        if (parent instanceof ParenthesizedExpression) {
          parent = parent.getParent();
          if (parent instanceof FieldReference || parent instanceof MethodReference) {
            checkFeature(CLASS_MEMBER_ACCESS_ON_INSTANTIATION, expression.getParent());
          }
        }
      }

      @Override
      public void visitPhpMethod(final Method method) {
        // Runs the keyword-name check on the method's name as well.
        visitPhpFunction(method);

        final PhpModifierList modifiers = (PhpModifierList)PhpPsiUtil.getChildByCondition(method, PhpModifierList.INSTANCEOF);

        if (modifiers != null) {
          final PsiElement abstractKeyword = getChildOfType(modifiers, kwABSTACT);
          if (abstractKeyword != null) {
            // An abstract method that overrides an abstract method of a regular class, not an
            // interface or trait, needs the abstract override feature. The processor returns false
            // after handling the member it is given.
            processSuperMembers(method, (superMember, subClass, baseClass) -> {
              final Method superMethod = superMember;
              final PhpClass superContainingClass = superMethod.getContainingClass();
              if (superMethod.isAbstract() && superContainingClass != null && !superContainingClass.isInterface() &&
                  !superContainingClass.isTrait()) {
                checkFeature(ABSTRACT_FUNCTION_OVERRIDE, abstractKeyword);
              }
              return false;
            });
          }
        }
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        checkStaticReferenceAccess(reference);
        checkCallParameterList(reference);

        // For a static call whose second PSI child is a non-empty string literal, the literal is
        // checked against literal-in-static-call support.
        if (reference.isStatic()) {
          final PhpPsiElement child = reference.getFirstPsiChild();
          if (child != null) {
            final PhpPsiElement ref = child.getNextPsiSibling();
            if (ref instanceof StringLiteralExpression && ref.getTextLength() > 0) {
              checkFeature(LITERAL_IN_STATIC_CALL, ref);
            }
          }
        }
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        checkCallParameterList(reference);
      }

      private void checkCallParameterList(@NotNull ParameterListOwner parameterListOwner) {
        ParameterList parameterList = parameterListOwner.getParameterList();
        if (parameterList != null) {
          // Only the first "&" and the first "..." found among the arguments are marked, one
          // problem each, for call-time pass-by-reference and argument unpacking.
          PsiElement bitOperator = getChildOfType(parameterList, opBIT_AND);
          if (bitOperator != null) {
            checkFeature(CALL_TIME_PASS_BY_REFERENCE, bitOperator);
          }

          PsiElement unpacking = getChildOfType(parameterList, opVARIADIC);
          if (unpacking != null) {
            checkFeature(ARGUMENT_UNPACKING, unpacking);
          }
        }
      }

      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        PsiElement operation = expression.getOperation();
        // The three operator checks are independent, and each marks only the operator token, e.g.
        // "**" in "2 ** 3".
        if (PhpPsiUtil.isOfType(operation, opEXP)) {
          checkFeature(EXPONENTIATION, operation);
        }
        if (PhpPsiUtil.isOfType(operation, opSPACESHIP)) {
          checkFeature(SPACESHIP_OPERATOR, operation);
        }
        if (PhpPsiUtil.isOfType(operation, opCOALESCE)) {
          checkFeature(COALESCE_OPERATOR, operation);
        }
      }

      @Override
      public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
        // The compound form "$x **= 2" needs the same exponentiation feature as the binary
        // operator.
        if (expression.getOperationType() == opEXP_ASGN) {
          checkFeature(EXPONENTIATION, expression.getOperation());
        }
      }

      @Override
      public void visitPhpForeach(ForeachStatement expression) {
        // Catches "foreach ($rows as list($a, $b))" by its list keyword; the base visitor is then
        // called as well.
        PsiElement list = getChildOfType(expression, kwLIST);
        if (list != null) {
          checkFeature(FOREACH_LIST, list);
        }
        super.visitPhpForeach(expression);
      }

      @Override
      public void visitPhpExpression(PhpExpression expression) {
        // A number literal written with the 0b prefix, e.g. 0b101, is a binary literal.
        if (PhpPsiUtil.isOfType(expression, PhpElementTypes.NUMBER) && expression.getText().startsWith("0b")) {
          checkFeature(BINARY_LITERAL, expression);
        }
      }

      @Override
      public void visitPhpUseList(PhpUseList expression) {
        // "use function foo;" and "use const BAR;" are found by their function or const keyword,
        // which is what gets marked. A braced group such as "use A\{B, C};" marks the whole use
        // list.
        ASTNode node = expression.getNode().findChildByType(TokenSet.create(kwCONST, kwFUNCTION));
        if (node != null) {
          checkFeature(USE_FUNCTION_AND_CONST, node.getPsi());
        }
        if (PhpPsiUtil.getChildByCondition(expression, PhpUseImpl.USE_BRACES_CONDITION) != null) {
          checkFeature(GROUPED_USE, expression);
        }
      }

      @Override
      public void visitPhpMultiassignmentExpression(MultiassignmentExpression expr) {
        final PhpPsiElement child = expr.getFirstPsiChild();

        // Destructuring with brackets, e.g. "[$a, $b] = $pair;", starts with an array creation
        // expression, while the list() form does not and is not reported here.
        if (PhpPsiUtil.isOfType(child, PhpElementTypes.ARRAY_CREATION_EXPRESSION)) {
          checkFeature(LIST_ASSIGN, child);
        }
      }

      @Override
      public void visitPhpUse(PhpUse expression) {
        // A use inside a class imports a trait, reported on the first child of the use's parent.
        if (PhpPsiUtil.getParentByCondition(expression, PhpClass.INSTANCEOF) != null) {
          checkFeature(TRAITS, expression.getParent().getFirstChild());
        }
        final String name = expression.getAliasName();
        final PsiElement psi = expression.getLastChild();
        // Only class imports have their alias checked for reserved names; function and const
        // imports are skipped.
        if (!PhpUseImpl.isOfFunction(expression) && !PhpUseImpl.isOfConst(expression)) {
          checkPhp7ClassName(name, psi);
          checkPhp71ClassName(name, psi);
          checkPhp72ClassName(name, psi);
        }
      }

      // Each reserved-name check applies from its own level upward and registers a plain problem
      // without a quick fix. A null element means there is nowhere to report, so it does nothing.
      private void checkPhp7ClassName(@Nullable final CharSequence name, @Nullable final PsiElement psi) {
        if (psi != null && myCurrentLevel.isAtLeast(PhpLanguageLevel.PHP700) &&
            (equalsClassNames(name, "int") || equalsClassNames(name, "string") || equalsClassNames(name, "float") ||
             equalsClassNames(name, "bool") || equalsClassNames(name, "true") || equalsClassNames(name, "false") ||
             equalsClassNames(name, "null"))) {
          holder.registerProblem(psi, "Classes with names int, string, float, bool, true, false, and null are forbidden in PHP 7");
        }
      }

      private void checkPhp71ClassName(@Nullable final CharSequence name, @Nullable final PsiElement psi) {
        if (psi != null && myCurrentLevel.isAtLeast(PhpLanguageLevel.PHP710) &&
            (equalsClassNames(name, "void") || equalsClassNames(name, "iterable"))) {
          holder.registerProblem(psi, "Classes with names void, and iterable are forbidden in PHP 7.1");
        }
      }

      private void checkPhp72ClassName(@Nullable final CharSequence name, @Nullable final PsiElement psi) {
        if (psi != null && myCurrentLevel.isAtLeast(PhpLanguageLevel.PHP720) &&
            equalsClassNames(name, "object")) {
          holder.registerProblem(psi, "Classes with name object are forbidden in PHP 7.2");
        }
      }

      @Override
      public void visitPhpSwitch(PhpSwitch switchStatement) {
        if (myCurrentLevel.isAtLeast(PhpLanguageLevel.PHP700)) {
          final PsiElement child = switchStatement.getLastChild();
          // The walk goes from the last child backwards, so the last default in source order is
          // counted first and not reported. With three defaults, the first two in the source are
          // each reported.
          int defaults = 0;
          PsiElement statement = child;
          while (statement != null) {
            if (PhpPsiUtil.isOfType(statement, PhpElementTypes.CASE_DEFAULT)) {
              defaults++;
              if (defaults > 1) {
                holder.registerProblem(statement, "Switch statements may only contain one default clause in PHP 7");
              }
            }
            statement = statement.getPrevSibling();
          }
        }
      }

      @Override
      public void visitPhpStatement(final Statement statement) {
        if (statement instanceof Declare) {
          // Only a declare that holds a strict_types directive is reported, under the scalar type
          // hint feature but with its own message.
          PsiElement strictTypesDirective = DeclareImpl.getStrictTypesDirective((Declare)statement);
          if (strictTypesDirective != null) {
            checkFeature(SCALAR_TYPE_HINTS, "Strict type declaration is available in PHP 7 only", strictTypesDirective);
          }
        }
      }

      @Override
      public void visitPhpCatch(final Catch phpCatch) {
        final Collection<ClassReference> types = phpCatch.getExceptionTypes();
        // A catch with a single type is accepted at every level.
        if (types.size() > 1) {
          ClassReference first = ContainerUtil.getFirstItem(types);
          // The cast requires the collection of exception types to be a List.
          ClassReference last = ContainerUtil.getLastItem((List<ClassReference>)types);

          // The range runs from the start of the first type to the end of the last, within the
          // catch element, so "A | B" is marked as one span.
          final TextRange range = TextRange.create(first.getStartOffsetInParent(), last.getStartOffsetInParent() + last.getTextLength());

          checkFeature(CATCH_MULTIPLE, phpCatch, range);
        }
      }

      private void checkStaticReferenceAccess(MemberReference reference) {
        PsiElement parent = reference.getParent();
        // The reference is the qualifier of a static access, e.g. "$a->b::$c", and the problem is
        // placed on that outer static access.
        if (parent instanceof MemberReference && ((MemberReference)parent).getReferenceType().isStatic()) {
          checkFeature(UNIFORM_VARIABLE_SYNTAX, parent);
        }
      }

      // The three shorter overloads fill in the feature's default message or a null range and
      // delegate to the full form.
      private void checkFeature(@NotNull PhpLanguageFeature languageFeature, @NotNull PsiElement psiElement) {
        checkFeature(languageFeature, languageFeature.getNotSupportedErrorMessage(), psiElement);
      }

      private void checkFeature(@NotNull PhpLanguageFeature languageFeature, @NotNull String errorMessage, @NotNull PsiElement psiElement) {
        checkFeature(languageFeature, errorMessage, psiElement, null);
      }

      private void checkFeature(@NotNull PhpLanguageFeature languageFeature, @NotNull PsiElement psiElement, @Nullable TextRange rangeInElement) {
        checkFeature(languageFeature, languageFeature.getNotSupportedErrorMessage(), psiElement, rangeInElement);
      }

      private void checkFeature(@NotNull PhpLanguageFeature languageFeature,
                                @NotNull String errorMessage,
                                @NotNull PsiElement psiElement,
                                @Nullable TextRange rangeInElement) {
        // The feature is recorded even when the current level supports it, so the set reflects
        // every feature the visitor sees.
        myUsedFeatures.add(languageFeature);

        PhpLanguageLevel preferableLanguageLevel = myCurrentLevel;

        if (!preferableLanguageLevel.hasFeature(languageFeature)) {
          // Takes the first level in enum declaration order that has the feature; if none has it,
          // the fix keeps the current level.
          for (PhpLanguageLevel languageLevel : PhpLanguageLevel.values()) {
            if (languageLevel.hasFeature(languageFeature)) {
              preferableLanguageLevel = languageLevel;
              break;
            }
          }

          // A null range marks the whole element. The quick fix switches the project to the level
          // found above.
          holder.registerProblem(psiElement, rangeInElement, errorMessage,
                                 PhpSwitchLanguageLevelQuickFix.getInstance(preferableLanguageLevel));
        }
      }
    };
    return visitor;
  }

  @Nullable
  @Override
  public JComponent createOptionsPanel() {
    // The options panel holds only a link that opens the PHP settings page.
    HyperlinkLabel settingsLink = new HyperlinkLabel("Languages & Frameworks / PHP");
    settingsLink.addHyperlinkListener(e -> {
      DataContext dataContext = DataManager.getInstance().getDataContext(settingsLink);
      Project project = CommonDataKeys.PROJECT.getData(dataContext);
      if (project != null) {
        PhpProjectConfigurable configurable = new PhpProjectConfigurable(project);
        // If a settings dialog is already open, it switches to the PHP page. Otherwise a new
        // editor for that page is opened, and nothing happens when no project is in the data
        // context.
        Settings settings = Settings.KEY.getData(dataContext);
        if (settings != null) {
          settings.select(settings.find(configurable.getId()));
        }
        else {
          PhpUiUtil.editConfigurable(project, configurable);
        }
      }
    });

    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.add(settingsLink, BorderLayout.NORTH);
    return panel;
  }


  /**
   * The fix that sets the project's language level to the given one. The Composer sync and on-the-fly flags are taken
   * as callers pass them; the fix is the same either way.
   */
  public static @NotNull LocalQuickFix getSwitchLanguageLevelQuickFix(@NotNull Project project,
                                                                      @NotNull PhpLanguageLevel languageLevel,
                                                                      boolean syncWithComposer,
                                                                      boolean isOnTheFly) {
    // The project and both flags are unused; the result depends only on the level.
    return PhpSwitchLanguageLevelQuickFix.getInstance(languageLevel);
  }
}
