/*
 * Checks PHP source elements and reports errors, warnings and semantic-highlighting info
 * annotations into a single AnnotationHolder. Each PhpElementVisitor callback inspects one
 * construct, such as a namespace, a class, a member reference, a parameter or a string literal,
 * and most callbacks are independent of each other. Info annotations only attach text attributes
 * for colouring. Errors go through two createErrorAnnotation helpers that skip null or zero-length
 * targets. visitPhpFile also runs two nested recursive walkers over the whole file: one finds
 * duplicate top-level declarations and imports, and one finds duplicate goto labels per function
 * scope. Class-wide checks use hierarchy processors whose anonymous instances keep name sets
 * across their callbacks.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.lang.ASTNode;
import com.intellij.lang.FileASTNode;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.containers.SmartHashSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowImpl;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.inspections.PhpInconsistentReturnPointsInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpExchangeExtendsImplementsQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.PhpElementWithModifier;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifier.Access;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.DeclareImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAnnotatorVisitor extends PhpElementVisitor {
  /**
   * Receives every annotation this visitor creates. The two inner walker classes are non-static,
   * so they write into the same holder through the enclosing instance.
   */
  private final AnnotationHolder holder;
  /**
   * Read once when the class loads. In unit-test mode, highlightInfo passes the text attribute
   * key's external name as the annotation message, so tests can assert on semantic colouring.
   * Otherwise the message is null.
   */
  private static final boolean isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();

  public PhpAnnotatorVisitor(AnnotationHolder holder) {
    this.holder = holder;
  }

  @Override
  public void visitElement(PsiElement element) {
    // Only a leaf whose token type is the closing tag but whose text is exactly the halt call is
    // checked. Every other element reaching this generic callback is ignored.
    if (element instanceof LeafPsiElement && PhpPsiUtil.isOfType(element, PhpTokenTypes.PHP_CLOSING_TAG) &&
        "__halt_compiler();".equals(element.getText())) {
      // The token sits inside a statement, so its grandparent is the scope that contains the
      // statement. Only the file itself or a namespace counts as the outermost scope.
      PsiElement grandParent = element.getParent().getParent();
      if (!(grandParent instanceof PhpFile) && !(grandParent instanceof PhpNamespace)) {
        createErrorAnnotation(holder, element, "__halt_compiler() can only be used from the outermost scope.");
      }
    }
  }

  @Override
  public void visitPhpNamespace(PhpNamespace namespace) {
    // A fully qualified name of a single backslash is the global namespace. It must be written in
    // the braced form `namespace { ... }`, so the unbraced form is flagged on its first token.
    if ("\\".equals(namespace.getFQN()) && !namespace.isBraced()) {
      PsiElement firstChild = namespace.getFirstChild();
      if (firstChild != null) {
        createErrorAnnotation(holder, firstChild, "Global namespace should use braced syntax");
      }
    }

    PhpPsiElement prevPsiSibling = namespace.getPrevPsiSibling();
    // A namespace may be preceded only by another namespace, a doc comment, a declare statement or
    // inline HTML. For example, in `echo 1; namespace A;` the echo statement is flagged.
    if (prevPsiSibling != null &&
        !(prevPsiSibling instanceof PhpNamespace) && !(prevPsiSibling instanceof PhpDocComment) &&
        !PhpPsiUtil.isOfType(prevPsiSibling, PhpElementTypes.DECLARE) && !PhpPsiUtil.isOfType(prevPsiSibling, PhpElementTypes.HTML)) {
      createErrorAnnotation(holder, prevPsiSibling, "Global code should be enclosed in global namespace declaration");
    }
    PhpPsiElement nextPsiSibling = namespace.getNextPsiSibling();
    // The following sibling has a stricter rule than the preceding one: only namespaces and doc
    // comments are accepted, so a declare or HTML element after a namespace is flagged.
    if (nextPsiSibling != null &&
        !(nextPsiSibling instanceof PhpNamespace) && !(nextPsiSibling instanceof PhpDocComment)) {
      createErrorAnnotation(holder, nextPsiSibling, "Global code should be enclosed in global namespace declaration");
    }

    PsiElement parent = namespace.getParent();
    // A legal namespace is a direct child of the file's top-level GroupStatement. A namespace
    // inside any deeper group, such as a function or class body, fails this test and is reported
    // as nested.
    if (!(parent instanceof GroupStatement) || !(parent.getParent() instanceof PhpFile)) {
      PsiElement firstChild = namespace.getFirstChild();
      if (firstChild != null) {
        createErrorAnnotation(holder, firstChild, "Namespace declarations cannot be nested");
      }
    }
  }

  @Override
  public void visitPhpStaticStatement(PhpStaticStatement staticStatement) {
    // Each declarator of `static $a = ..., $b;` is checked separately. A declarator without an
    // initializer has a null value and is skipped.
    for (AssignmentExpression expression : staticStatement.getDeclarations()) {
      PhpPsiElement value = expression.getValue();
      if (value != null && !PhpCodeValidationUtil.isAllowedAsStaticValue(value)) {
        createErrorAnnotation(holder, value, "expression is not allowed as static initializer");
      }
    }
  }

  @Override
  public void visitPhpAssignmentExpression(AssignmentExpression expr) {
    PsiElement element = expr.getVariable();
    // Names are compared with PHP variable-name rules. visitPhpSelfAssignmentExpression also
    // delegates here, so compound forms such as `$this .= x` are flagged as well.
    if (element instanceof Variable && PhpLangUtil.equalsVariableNames("this", ((Variable)element).getName())) {
      createErrorAnnotation(holder, element, PhpBundle.message("this.reassignment.is.not.allowed"));
    }
  }

  @Override
  public void visitPhpExpression(PhpExpression expression) {
    if (PhpPsiUtil.isOfType(expression, PhpElementTypes.NUMBER)) {
      PsiElement child = expression.getFirstChild();
      // Only number expressions whose first token was lexed as an octal integer are checked. The
      // whole literal text is searched, so an 8 or 9 in any position, as in `0718`, triggers the
      // error.
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.OCTAL_INTEGER)) {
        String text = expression.getText();
        //noinspection UnnecessaryExplicitNumericCast
        if (text.indexOf((int)'8') >= 0 || text.indexOf((int)'9') >= 0) {
          createErrorAnnotation(holder, expression, "Invalid octal literal - won't be reported by PHP but will work incorrectly");
        }
      }
    }
  }

  @Override
  public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
    PsiElement parent = expression.getParent();
    // The first child of a multi-assignment is its destructuring target, where empty slots such as
    // `[, $b] = $arr` are legal. So such a target is skipped, and every other array literal,
    // including one on the right-hand side, is scanned.
    if (!(parent instanceof MultiassignmentExpression) || ((MultiassignmentExpression)parent).getFirstPsiChild() != expression) {
      // Tracks whether the last significant child was an element. A comma that arrives while this
      // is false marks an empty slot. For `[1,,2]`: 1 sets true, the first comma resets it to
      // false, and the second comma arrives with false and is flagged. A leading comma is flagged
      // too, but one trailing comma is not.
      boolean expectedDelimiter = false;
      for (PsiElement child = expression.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (PhpPsiUtil.isOfType(child, PhpTokenTypes.opCOMMA)) {
          if (!expectedDelimiter) {
            createErrorAnnotation(holder, child, "Cannot use empty array elements in arrays");
          }
          expectedDelimiter = false;
        }
        else if (child instanceof ArrayHashElement || PhpPsiUtil.isOfType(child, PhpElementTypes.ARRAY_VALUE)) {
          expectedDelimiter = true;
        }
      }
    }
  }

  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
    PsiElement index = expression.getIndex();
    // Only an empty index as in `$a[]` is of interest. When the index and the value are the same
    // object, including when both are null, the expression is not treated as a push.
    if (index != expression.getValue() && (index == null || index.getTextLength() == 0)) {
      PsiElement parent = expression.getParent();
      // An empty index is a write position in these parents: a nested access like `$a[][] = 1`, a
      // destructuring target, a call argument, and a field reference. In any of them the push is
      // accepted without further checks.
      if (parent instanceof ArrayAccessExpression || parent instanceof MultiassignmentExpression ||
          parent instanceof ParameterList || parent instanceof FieldReference) {
        return;
      }
      else if (parent instanceof AssignmentExpression) {
        AssignmentExpression assignmentExpression = (AssignmentExpression)parent;
        // `$a[] = 1` is the canonical write: the access is the left side of the assignment.
        if (assignmentExpression.getVariable() == expression) {
          return;
        }
        if (assignmentExpression.getValue() == expression) {
          // to support chained assignments like $x = $a[] = 0
          PsiElement parentOfParent = parent.getParent();
          // Handles the case where the access is the right side of an assignment that is itself
          // the left side of another assignment. Any other right-side use still falls through to
          // the by-reference test and then to the error.
          if (parentOfParent instanceof AssignmentExpression && ((AssignmentExpression)parentOfParent).getVariable() == parent) {
            return;
          }
        }
        // Delegates the by-reference assignment case to PhpWorkaroundUtil. When it answers true,
        // the empty-index access is accepted.
        if (PhpWorkaroundUtil.isAssignByReference(assignmentExpression)) {
          return;
        }
      }
      createErrorAnnotation(holder, expression, "Cannot use [] for reading");
    }
  }

  @Override
  public void visitPhpUnaryExpression(UnaryExpression expr) {
    ASTNode node = expr.getNode();
    // Only clone expressions are examined. The node check avoids treating other unary operators
    // such as negation or casts as clones.
    if (node != null && node.getElementType() == PhpElementTypes.CLONE_EXPRESSION) {
      PhpPsiElement value = expr.getValue();

      if (value instanceof PhpTypedElement) {
        PhpType phpType = ((PhpTypedElement)value).getType().global(expr.getProject());

        // Types that are undefined or still contain unknown parts are skipped, so the error is
        // raised only when every member of the globally resolved type can be judged.
        if (!phpType.isUndefined() && !phpType.hasUnknown() && !methodCloneCanBeCalled(expr, phpType)) {
          createErrorAnnotation(holder, value, "Call to method __clone from invalid context");
        }
      }
    }
  }

  /**
   * Returns true on the first type member that allows cloning, and false only if none does. A
   * null, mixed or callable member accepts at once. Primitive names other than object are skipped.
   * An FQN with no indexed class accepts. For each indexed class, a missing or public `__clone`
   * accepts, and so does a caller whose enclosing class has the same name. A protected method also
   * accepts when PhpType.findSuper relates the type and the caller. A type made only of scalars
   * such as int skips every member and yields false.
   */
  private static boolean methodCloneCanBeCalled(UnaryExpression expr, PhpType phpType) {
    // true if for at least one of the types __clone is missing, public or accessible from the calling class

    for (String type : phpType.getTypes()) {
      if (!PhpType.isNull(type) && !PhpType.isMixedType(type) && !PhpType.isCallableType(type)) {
        if (PhpType.isPrimitiveType(type)) {
          // `object` is compared in lower case, so `Object` and `OBJECT` also fall through to the
          // index lookup. All other primitive names are skipped without a decision.
          if (!PhpType.isObject(StringUtil.toLowerCase(type))) {
            continue;
          }
        }

        Collection<PhpClass> classes = PhpIndex.getInstance(expr.getProject()).getClassesByFQN(type);

        if (classes.isEmpty()) {
          return true;
        }

        for (PhpClass clazz : classes) {
          Method clone = clazz.findMethodByName("__clone");
          Access access = (clone == null) ? null : clone.getAccess();

          if (clone == null || access == Access.PUBLIC) {
            return true;
          }

          // The nearest enclosing class of the clone expression is the caller context. An
          // expression outside any class has a null caller, so only the missing-or-public test can
          // accept it.
          PsiElement callerClass = PhpPsiUtil.getParentByCondition(expr, false, PhpClass.INSTANCEOF);
          String caller = callerClass == null ? null : ((PhpClass)callerClass).getFQN();

          if (caller != null && (PhpLangUtil.equalsClassNames(caller, type) ||
                                 access == Access.PROTECTED && PhpType
                                   .findSuper(type, caller, PhpIndex.getInstance(expr.getProject())))) {
            return true;
          }
        }
      }
      else {
        // Reached for null, mixed and callable type strings: such a value might hold something
        // cloneable, so the check gives up and accepts.
        return true;
      }
    }

    return false;
  }

  @Override
  public void visitPhpBinaryExpression(BinaryExpression expression) {
    // A chain `a . b . c` is nested concatenation nodes. Only the outermost node gets the
    // concatenation colour, so the chain produces one info annotation instead of one per nesting
    // level.
    if (expression instanceof ConcatenationExpression && !(expression.getParent() instanceof ConcatenationExpression)) {
      Annotation concatenation = holder.createInfoAnnotation(expression, null);
      concatenation.setTextAttributes(PhpHighlightingData.PHP_CONCATENATION);
    }

    if (expression.getOperationType() == PhpTokenTypes.kwINSTANCEOF) {
      PsiElement rightOperand = expression.getRightOperand();
      if (rightOperand != null) {
        // A right operand with a parameter-list child is a call, as in `$x instanceof getClass()`.
        // That form is rejected; a plain class reference instead gets the class colour.
        if (isFunction(rightOperand)) {
          createErrorAnnotation(holder, rightOperand, "Function call is not allowed here");
        }
        else if (PhpPsiUtil.isOfType(rightOperand, PhpElementTypes.CLASS_REFERENCE)) {
          highlightInfo(rightOperand.getNode(), PhpHighlightingData.CLASS);
        }
      }

      PsiElement leftOperand = expression.getLeftOperand();
      // A left operand that is a literal can never be an object. For example, `"a" instanceof Foo`
      // or `null instanceof Foo` is flagged.
      if (isConstant(leftOperand)) {
        createErrorAnnotation(holder, leftOperand, "Instanceof expects an object instance, constant given");
      }
    }
  }

  /**
   * Treats only null, true and false among named constants as literals, together with string
   * literals and numbers. Any other constant name returns false, as does a null element.
   */
  private static boolean isConstant(@Nullable PsiElement element) {
    if (element instanceof ConstantReference) {
      final ConstantReference reference = (ConstantReference)element;
      return PhpLangUtil.isNull(reference) || PhpLangUtil.isTrue(reference) || PhpLangUtil.isFalse(reference);
    }

    return element instanceof StringLiteralExpression || PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER);
  }

  /**
   * Only direct children are inspected. An operand whose own child is a parameter list is a call,
   * whereas a parameter list nested deeper does not count.
   */
  private static boolean isFunction(@NotNull PsiElement operand) {
    for (PsiElement child : operand.getChildren()) {
      if (PhpPsiUtil.isOfType(child, PhpElementTypes.PARAMETER_LIST)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    // Compound assignments are routed through the plain assignment check, so the `$this`
    // reassignment rule also covers them.
    visitPhpAssignmentExpression(expression);
  }

  @Override
  public void visitPhpMultiassignmentExpression(final MultiassignmentExpression multiassignmentExpression) {
    List<PhpPsiElement> variables = multiassignmentExpression.getVariables();
    // Each destructuring target is checked separately. Only plain variables are examined, so
    // nested lists or array accesses among the targets are not descended into.
    for (PhpPsiElement expression : variables) {
      if (expression instanceof Variable) {
        Variable variable = (Variable)expression;
        if (PhpLangUtil.equalsVariableNames("this", variable.getName())) {
          createErrorAnnotation(holder, variable, PhpBundle.message("this.reassignment.is.not.allowed"));
        }
      }
    }
  }

  @Override
  public void visitPhpVariable(Variable variable) {
    // Variable-variables like `$$name` get their own colour and a message. They are never coloured
    // as parameters, even when the inner name matches one.
    if (VariableImpl.isVariableVariable(variable)) {
      holder.createInfoAnnotation(variable, PhpBundle.message("annotation.variable.variable"))
        .setTextAttributes(PhpHighlightingData.VAR_VAR);
    }
    else {
      // Only the innermost enclosing Function is consulted. A variable inside a closure is
      // therefore matched only against the closure's own parameters, not against those of the
      // function that contains it.
      Function fun = (Function)PhpPsiUtil.getParentByCondition(variable, Function.INSTANCEOF);

      if (fun != null) {
        for (Parameter parameter : fun.getParameters()) {
          if (PhpLangUtil.equalsVariableNames(parameter.getNameCS(), variable.getNameCS())) {
            highlightInfo(variable.getNameNode(), PhpHighlightingData.PARAMETER);
            break;
          }
        }
      }
    }

    if (PhpLangUtil.equalsVariableNames("this", variable.getName())) {
      // Uses the nearest Method ancestor rather than the nearest Function. So `$this` inside a
      // closure that sits in a static method is also reported.
      Method method = (Method)PsiTreeUtil.getParentOfType(variable, Method.class);

      if (method != null && method.isStatic()) {
        createErrorAnnotation(holder, variable.getNameNode(), "$this is not accessible in static context");
      }
    }
  }

  @Override
  public void visitPhpFunctionCall(final FunctionReference reference) {
    super.visitPhpFunctionCall(reference);
    // An empty name means a dynamic call such as `$f()`, whose callee is the first PSI child.
    if (StringUtil.isEmpty(reference.getName())) {
      PhpPsiElement name = reference.getFirstPsiChild();
      if (name instanceof Variable) {
        PhpType type = ((Variable)name).getType().global(name.getProject());
        final Set<String> types = type.filterUnknown().getTypes();
        // The call is flagged only when the variable's resolved type, minus unknown parts, is
        // non-empty and contains none of mixed, string, callable, array or any plural (array-of)
        // type, and the reference resolves to nothing. For example, `$x = 5; $x();` resolves to
        // int and is flagged.
        if (!types.isEmpty() && !types.contains("\\mixed") && !types.contains("\\string") && !types.contains("\\callable") &&
            !types.contains("\\array") && !types.stream().anyMatch(PhpType::isPluralType) &&
            reference.multiResolve(false).length == 0) {
          createErrorAnnotation(
            holder, name, "Function name must be callable -  a string, Closure or class implementing __invoke, currently " +
                          type.toStringResolved());
        }
      }
    }
    else {
      final ASTNode nameNode = reference.getNameNode();
      if (nameNode != null) {
        // Named calls are coloured as predefined when their text is in the completion
        // contributor's list of predefined functions, and as ordinary function calls otherwise.
        if (PhpCompletionContributor.PHP_PREDEFINED_FUNCTIONS.contains(nameNode.getText())) {
          highlightInfo(nameNode, PhpHighlightingData.PREDEFINED_SYMBOL);
        }
        else {
          highlightInfo(nameNode, PhpHighlightingData.FUNCTION_CALL);
        }
      }
    }

    // Runs for both named and dynamic calls. visitPhpMethodReference reuses the same check.
    checkCallParamList(reference);
  }

  private void checkCallParamList(FunctionReference reference) {
    PsiElement[] callParams = reference.getParameters();
    // MAX_VALUE means no spread has been seen yet, so no argument can be after one.
    int lastUnpacked = Integer.MAX_VALUE;

    for (int i = 0; i < callParams.length; i++) {
      // An argument directly preceded by the `...` token is a spread, and lastUnpacked moves to
      // its index. Every later argument that is not itself a spread is flagged. Trace `f(...$a,
      // $b, ...$c)`: index 0 sets 0, index 1 is flagged because 0 < 1, and index 2 sets 2 and is
      // not flagged.
      if (PhpPsiUtil.isOfType(callParams[i].getPrevSibling(), PhpTokenTypes.opVARIADIC)) {
        lastUnpacked = i;
      }

      if (lastUnpacked < i) {
        createErrorAnnotation(holder, callParams[i], "Cannot use positional argument after argument unpacking");
      }
    }
  }

  @Override
  public void visitPhpClassConstantReference(final ClassConstantReference reference) {
    ASTNode constantNameNode = reference.getNameNode();

    // `Foo::class` is a name fetch rather than a constant, so it is excluded from constant
    // colouring in any letter case. The access check still runs for it.
    if (reference.isStatic() && !"class".equalsIgnoreCase(reference.getName())) {
      highlightInfo(constantNameNode, PhpHighlightingData.CONSTANT);
    }
    checkAccessModifiers(reference);
  }

  @Override
  public void visitPhpFieldReference(FieldReference reference) {
    // Runs first, so a private or protected field reached from the wrong class is reported before
    // the colouring below is decided.
    checkAccessModifiers(reference);

    PsiElement target = reference.resolve();
    final ASTNode nameNode = reference.getNameNode();
    if (nameNode != null) {
      // A field resolving to a doc-comment element is a magic `@property`. It gets the
      // magic-member colour instead of a field colour.
      if (target instanceof PhpDocPsiElement) {
        highlightInfo(nameNode, PhpHighlightingData.MAGIC_MEMBER_ACCESS);
      }
      else {
        PsiElement parent = nameNode.getPsi().getParent();
        // check for myObject::$$some usage
        if (!(parent instanceof Variable && VariableImpl.isVariableVariable((Variable)parent))) {
          // Skipped for `Foo::$$name`: the name node belongs to a variable-variable, which
          // visitPhpVariable has already coloured.
          highlightInfo(nameNode, reference.getReferenceType().isStatic() ? PhpHighlightingData.STATIC_FIELD : PhpHighlightingData.INSTANCE_FIELD);
        }
      }
    }

    if (target instanceof PhpDocProperty) {
      PsiElement parent = reference.getParent();
      // The resolved doc property is expected to sit inside a doc tag. The tag's name decides
      // whether writes or reads are restricted.
      CharSequence nameCS = ((PhpDocTag)target.getParent()).getNameCS();
      if (nameCS.equals("@property-read")) {
        // Writes are recognised in three forms: an element assignment through the field, a direct
        // assignment, and a postfix increment or decrement on the field. Any of these against a
        // read-only property is an error.
        if (parent instanceof ArrayAccessExpression && parent.getParent() instanceof AssignmentExpression && ((AssignmentExpression)parent.getParent()).getVariable() == reference.getParent() || // $this->a[0]=2
            parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getVariable() == reference || // $this->a=2
            parent instanceof UnaryExpression &&  // $this->a++
            PhpTokenTypes.tsUNARY_POSTFIX_OPS.contains(PsiUtilCore.getElementType(((UnaryExpression)parent).getOperation()))) {
          // Accesses through `$this` are exempt, so the declaring class can still update its own
          // read-only property.
          if (isFieldAccessLocal(reference)) return;
          createErrorAnnotation(holder, reference, "@property-read");
        }
      }
      else if (nameCS.equals("@property-write")) {
        // For a write-only property, any use that is not the left side of a plain assignment is
        // flagged, and so is any compound assignment. For example, `echo $o->w` and `$o->w += 1`
        // are flagged, but `$o->w = 1` is not.
        if (!(parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getVariable() == reference) || // $this->a = 2
            parent instanceof SelfAssignmentExpression) { // $this->a<b>+=</b>2 ; $this->a++
          if (isFieldAccessLocal(reference)) return;
          createErrorAnnotation(holder, reference, "@property-write");
        }
      }
    }
  }

  private static boolean isFieldAccessLocal(FieldReference reference) {
    PhpExpression classReference = reference.getClassReference();
    // The comparison is on the raw name and is case-sensitive. Any other qualifier, including
    // `self` or another variable, is not local.
    if (classReference instanceof Variable && "this".contentEquals(((Variable)classReference).getNameCS())) return true;
    return false;
  }

  @Override
  public void visitPhpMethodReference(MethodReference reference) {
    // Colours the call as static or instance. highlightInfo ignores a null name node.
    highlightInfo(reference.getNameNode(), reference.isStatic() ? PhpHighlightingData.STATIC_METHOD_CALL : PhpHighlightingData.INSTANCE_METHOD_CALL);

    if (PhpLangUtil.equalsFunctionNames("__clone", reference.getNameCS())) {
      PhpExpression classReference = reference.getClassReference();
      // Calling `__clone` directly on an object or class is rejected. Only `parent::__clone()` is
      // allowed, because it chains to the parent's implementation from inside an override. Once
      // this error is reported, the access and argument checks are skipped.
      if (classReference != null && !PhpLangUtil.equalsClassNames("parent", classReference.getName())) {
        ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) return;
        createErrorAnnotation(holder, nameNode, "An object's __clone() method cannot be called directly");
        return;
      }
    }

    checkAccessModifiers(reference);
    checkCallParamList(reference);
  }

  private void checkAccessModifiers(MemberReference reference) {
    // The nearest enclosing class of the reference. Null at file level or inside a plain function
    // outside any class.
    PhpClass current = (PhpClass)PsiTreeUtil.getParentOfType(reference, PhpClass.class);

    ASTNode nameNode = reference.getNameNode();
    if (nameNode == null) return;

    PhpExpression classReference = reference.getClassReference();
    if (classReference == null) return;

    // Resolution happens only after the cheap null checks. A reference without a qualifier, such
    // as a bare function call, never reaches it.
    PsiElement element = reference.resolve();
    if (element instanceof PhpDocPsiElement) {
      highlightInfo(reference.getNameNode(), PhpHighlightingData.MAGIC_MEMBER_ACCESS);
    }

    // Only real class members carry an access modifier. Unresolved references and doc-comment
    // members stop here after the optional magic colour.
    if (!(element instanceof PhpClassMember)) {
      return;
    }

    PhpClass declaringClass = ((PhpClassMember)element).getContainingClass();
    // The resolved member is cast to PhpElementWithModifier. This relies on every PhpClassMember
    // that reaches here having a modifier.
    Access access = ((PhpElementWithModifier)element).getModifier().getAccess();
    boolean highlight = false;

    if (current == null && access != Access.PUBLIC) {
      // Outside any class, a non-public access may still be legal if `$this` is declared in a doc
      // comment, as in a template file. If resolveThis finds no such declaration, the access is
      // reported right away.
      current = resolveThis(reference);
      highlight = current == null;
    }

    // Access within the declaring class itself is never flagged. The rules below apply only when
    // both classes are known and differ.
    if (null != current && null != declaringClass && current != declaringClass) {
      if (access == Access.PRIVATE) {
        // Private access from another class is flagged unless both conditions fail. That needs
        // each side either to be a trait, or to be linked to the other through
        // PhpClassHierarchyUtils.isMyTrait.
        if ((!current.isTrait() && !PhpClassHierarchyUtils.isMyTrait(current, declaringClass, null)) ||
            (!declaringClass.isTrait() && !PhpClassHierarchyUtils.isMyTrait(declaringClass, current, null))) {
          highlight = true;
        }
      } else if (access == Access.PROTECTED) {
        if (!declaringClass.isTrait() && !PhpClassHierarchyUtils.isMyTrait(declaringClass, current, null)) {
          // Protected access is first allowed only when the declaring class is a superclass of the
          // current class.
          highlight = !PhpClassHierarchyUtils.isSuperClass(declaringClass, current, true);
          if (highlight) {
            // We allow to access even if protected method is defined in class, which does not at all relate to current and classReference
            // but we do it only when above has some chance to "reinterpret_cast"
            // so current and classReference have a common superclass which has declaringClass as ancestor
            final boolean[] commonSuper = {false};
            // Walks the current class's superclasses, stopping at the internal helper root object
            // class. If an ancestor is also a superclass of the declaring class and declares a
            // member with the referenced name itself, the access is allowed, and returning false
            // ends the walk. For example, B and C both extend A, which declares a protected foo,
            // and C overrides foo. Inside B, `$c->foo()` resolves to C::foo; A is found among B's
            // ancestors and is a superclass of C, so nothing is reported.
            PhpClassHierarchyUtils.processSuperClasses(current, true, true, aClass -> {
              if (PhpLangUtil.equalsClassNames("\\___PHPSTORM_HELPERS\\object", aClass.getFQN())) return true;
              if (PhpClassHierarchyUtils.isSuperClass(aClass, declaringClass, true) && aClass.findOwnMethodByName(reference.getName()) != null) {
                commonSuper[0] = true;
              }
              return !commonSuper[0];
            });
            highlight = !commonSuper[0];
          }
          // When the reference sits in a trait, protected access is allowed if any class that uses
          // the trait is a subclass of the declaring class.
          if (highlight && current.isTrait() && !declaringClass.isTrait()) {
            Collection<PhpClass> usages = PhpIndex.getInstance(element.getProject()).getTraitUsages(current);
            highlight = usages.stream().noneMatch(usage -> PhpClassHierarchyUtils.isSuperClass(declaringClass, usage, true));
          }
        }
      }
    }

    if (highlight) {
      // Picks the magic method that could intercept the access: `__callStatic` or `__call` for
      // static or instance calls, `__set` or `__get` for field writes or reads. Class constants
      // get null.
      String magicName = reference instanceof MethodReference ? reference.isStatic() ? "__callStatic" : "__call" :
                         reference instanceof FieldReference ? ((FieldReference)reference).isWriteAccess() ? "__set" : "__get" : null;
      // A declaring class that has the matching magic method turns the error into a warning,
      // because the call may be routed to the magic method at runtime.
      boolean hasMagic = declaringClass != null &&
                         PhpCodeInsightUtil.hasMagicMethod(declaringClass.getType(), PhpIndex.getInstance(element.getProject()), magicName);
      if (!hasMagic && current != null) {
        String classReferenceName = classReference.getName();
        // When the access goes through `$this` or the current class's own name, the current
        // class's magic method also counts. It counts only when the code is not already inside a
        // method of that same magic name.
        if (PhpLangUtil.isThisReference(classReferenceName) || PhpLangUtil.equalsClassNames(classReferenceName, current.getNameCS())) {
          // We allow magic inside this magic
          Method currentMethod = (Method)PsiTreeUtil.getParentOfType(reference, Method.class);
          hasMagic = (currentMethod == null || !PhpLangUtil.equalsMethodNames(magicName, currentMethod.getNameCS())) &&
                     PhpCodeInsightUtil
                       .hasMagicMethod(current.getType(), PhpIndex.getInstance(element.getProject()), magicName);
        }
      }
      if (hasMagic) {
        // The message embeds the string form of the Access value.
        holder.createWarningAnnotation(nameNode, "Member has " + access + " access, but class has magic method " + magicName);
      } else {
        createErrorAnnotation(holder, nameNode, "Member has " + access + " access");
      }
    }
  }

  @Nullable
  public static PhpClass resolveThis(@NotNull PsiElement position) {
    final PhpNamedElement aThis = ContainerUtil.getFirstItem(VariableImpl.collectDeclarations(position, false, "this"));
    if (aThis instanceof PhpDocVariable) {
      final PhpDocType typeRef = (PhpDocType)PhpPsiUtil.getChildByCondition(aThis.getParent(), PhpDocType.INSTANCEOF);
      if (typeRef != null) {
        return (PhpClass)typeRef.resolve();
      }
    }
    return null;
  }

  @Override
  public void visitPhpFile(final PhpFile file) {
    // Both walkers cover the whole file once, on the file callback, instead of per element. Their
    // state is a fresh set per walker instance.
    file.accept(new PhpDeclarationDuplicateCheckerVisitor());
    file.accept(new PhpLabelDuplicateCheckerVisitor(file));

    // The first top-level GroupStatement holds the file's statements. It may be null, which
    // checkNamespaceSyntax tolerates.
    GroupStatement groupStatement = (GroupStatement)PhpPsiUtil.getChildByCondition(file, GroupStatement.INSTANCEOF);

    checkNamespaceSyntax(groupStatement);

    if (groupStatement != null) {
      PhpNamespace namespace = (PhpNamespace)PhpPsiUtil.getChildByCondition(groupStatement, PhpNamespace.INSTANCEOF);
      if (namespace != null) {
        PsiElement parent = namespace.getParent();
        // Within the group that holds the first namespace, the first inline-HTML child is flagged
        // unless it is a shebang line. Namespaces must be the file's first content.
        PsiElement html = PhpPsiUtil.getChildOfType(parent, PhpElementTypes.HTML);
        if (html != null && !isShebang(html)) {
          createErrorAnnotation(holder, html, "No content allowed before namespace declaration");
        }
      }
    }
  }

  private void checkNamespaceSyntax(GroupStatement groupStatement) {
    if (groupStatement != null) {
      // Null means no namespace has been seen yet. The first namespace fixes the expected style.
      // For braced, unbraced, braced, only the second is flagged; for unbraced followed by braced,
      // every braced one is flagged.
      Boolean isBraced = null;
      for (PsiElement it : groupStatement.getChildren()) {
        if (it instanceof PhpNamespace) {
          PhpNamespace namespace = (PhpNamespace)it;
          String text = "Multiple namespaces in a file should use same (preferably braced) syntax";
          if (isBraced == null) {
            isBraced = namespace.isBraced();
          }
          if (isBraced != namespace.isBraced()) {
            createErrorAnnotation(holder, namespace.getFirstChild(), text);
          }
        }
      }
    }
  }

  @Override
  public void visitPhpClassReference(ClassReference classReference) {
    String referenceText = classReference.getText();
    // `self`, `parent` and `static` are coloured as keywords in any letter case. Other class
    // references get the class colour only when they qualify a method, field or class-constant
    // reference.
    if ("self".equalsIgnoreCase((referenceText)) || "parent".equalsIgnoreCase(referenceText) || "static".equalsIgnoreCase(referenceText)) {
      highlightInfo(classReference.getNode(), PhpHighlightingData.KEYWORD);
    }
    else {
      PsiElement parent = classReference.getParent();
      IElementType parentType = PsiUtilCore.getElementType(parent);
      if (parentType == PhpElementTypes.METHOD_REFERENCE || parentType == PhpElementTypes.FIELD_REFERENCE || parentType == PhpElementTypes.CLASS_CONSTANT_REFERENCE ) {
        highlightInfo(classReference.getNameNode(), PhpHighlightingData.CLASS);
      }
    }
    if ("static".equalsIgnoreCase(referenceText)) {
      // Late static binding needs a runtime class, so `static` is rejected inside parameter
      // default values, class constant declarations and field declarations.
      PsiElement element = PhpPsiUtil.getParentByCondition(classReference, candidate ->
        PhpPsiUtil.isOfType(candidate, PhpElementTypes.PARAMETER_DEFAULT_VALUE) ||
        PhpPsiUtil.isOfType(candidate, PhpElementTypes.CLASS_CONSTANTS) ||
        PhpPsiUtil.isOfType(candidate, PhpElementTypes.CLASS_FIELDS)
      );
      if (null != element) {
        createErrorAnnotation(holder, classReference.getNode(), "static:: is not allowed in compile-time constants");
      }
    }
  }

  @Override
  public void visitPhpUseList(PhpUseList useList) {
    PsiElement parent = useList.getParent();
    PsiElement grandParent = parent != null ? parent.getParent() : null;
    // `use` is accepted only in a closure or function header, in a class body for traits, or in a
    // group whose parent is the file or a namespace. For example, an import inside an if block or
    // a function body is reported.
    if ((!(parent instanceof Function) && !(parent instanceof PhpClass) && !(parent instanceof GroupStatement) ||
         parent instanceof GroupStatement && !(grandParent instanceof PhpFile) && !(grandParent instanceof PhpNamespace))
    ) {
      createErrorAnnotation(holder, useList,
                            "The 'use' keyword must be declared in the outermost scope of a file (the global scope) or inside namespace declarations");
    }
    else if (!(parent instanceof Function) && !(parent instanceof PhpClass) &&
             !PhpProjectConfigurationFacade.getInstance(useList.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP720)) {
      // Group imports like `use A\{B, C,};` got trailing commas only at PHP 7.2. Below that level,
      // the token before the closing brace, skipping whitespace and comments, must not be a comma.
      PsiElement braces = PhpPsiUtil.getChildOfType(useList, PhpElementTypes.USE_BRACES);
      if (braces != null) {
        Condition<PsiElement> ignored = Conditions.or(PhpPsiUtil.PSI_WHITE_SPACE_INSTANCEOF, PhpPsiUtil.PSI_COMMENT_INSTANCEOF);
        PsiElement element = PhpPsiUtil.getPrevSibling(braces.getLastChild(), ignored);
        if (PhpPsiUtil.isOfType(element, PhpTokenTypes.opCOMMA)) {
          createErrorAnnotation(holder, element, "Trailing comma is not allowed");
        }
      }
    }

    // A closure's `use ($this)` is rejected because `$this` is bound automatically. The name is
    // compared exactly, so other casings are not caught here.
    if (parent instanceof Function && ((Function)parent).isClosure()) {
      for (Variable variable : PhpPsiUtil.getChildren(useList, Variable.INSTANCEOF)) {
        if ("this".equals(variable.getName())) {
          createErrorAnnotation(holder, variable, "Cannot use $this as lexical variable");
        }
      }
    }
  }

  @Override
  public void visitPhpUse(PhpUse expression) {
    // Finds the nearest class but stops at a function boundary. A `use` inside a closure or method
    // body therefore has no containing class and is not treated as a trait import.
    PhpClass containingClass = (PhpClass) PhpPsiUtil.getParentByCondition(expression, true, PhpClass.INSTANCEOF, Function.INSTANCEOF);
    PhpReference reference = expression.getTargetReference();

    if (reference != null) {
      // Names inside a group import's braces are relative to the group prefix. A leading backslash
      // there, as in `use A\{\B};`, is rejected.
      if (reference.getImmediateNamespaceName().startsWith("\\") && PhpPsiUtil.getParentByCondition(expression, true, PhpUseImpl.USE_BRACES_CONDITION, PhpUseList.INSTANCEOF) != null) {
        createErrorAnnotation(holder, reference, "Absolute reference is not allowed");
      }

      PsiElement resolvedElement = reference.resolve();
      if (resolvedElement instanceof PhpClass) {
        PhpClass resolvedClass = (PhpClass)resolvedElement;
        boolean isTrait = resolvedClass.isTrait();

        // Only trait imports inside a class are checked: the target must be a trait, and the host
        // must not be an interface.
        if (expression.isTraitImport() && null != containingClass) {
          if (!isTrait) {
            createErrorAnnotation(holder, expression.getNode(), "Trait expected, class found");
          }

          if (containingClass.isInterface()) {
            createErrorAnnotation(holder, expression.getNode(), "Cannot use traits inside of interfaces");
          }
        }
      }

      String alias = expression.getAliasName();

      // An alias that is a reserved class name, such as `use Foo as int`, is rejected. The message
      // shows the imported reference text and the alias.
      if (PhpLangUtil.isPhpReservedClassName(alias)) {
        createErrorAnnotation(holder, expression.getNameNode(),
                              PhpBundle.message("annotator.special.class.name", reference.getText(), alias));
      }
    }
  }

  @Override
  public void visitPhpConstantReference(ConstantReference constant) {
    // Built-in constants such as true, false and null are coloured as keywords over the whole
    // element. Other constants are coloured on their name node only.
    if (PhpLangUtil.isBuiltInConstant(constant)) {
      holder.createInfoAnnotation(constant, null).setTextAttributes(PhpHighlightingData.KEYWORD);
    }
    else {
      highlightInfo(constant.getNameNode(), PhpHighlightingData.CONSTANT);
    }
  }

  @Override
  public void visitPhpClass(final PhpClass clazz) {
    ASTNode nameNode = clazz.getNameNode();
    boolean anInterface = clazz.isInterface();
    String className = clazz.getName();

    if (PhpLangUtil.isPhpReservedClassName(className)) {
      createErrorAnnotation(holder, nameNode, PhpBundle.message("annotator.reserved.class.name", className));
    }

    highlightInfo(nameNode, anInterface ? PhpHighlightingData.INTERFACE : PhpHighlightingData.CLASS);

    // A strict search from the class upward. Any enclosing class makes this declaration nested.
    if (null != PhpPsiUtil.getParentByCondition(clazz, true, PhpClass.INSTANCEOF)) {
      createErrorAnnotation(holder, nameNode, "Class declarations may not be nested");
    }

    // Only the direct superclass reported by getSuperClass is checked for `final`.
    PhpClass superClass = clazz.getSuperClass();
    if (superClass != null && superClass.isFinal()) {
      createErrorAnnotation(holder, nameNode, "Class may not inherit from final class");
    }

    ExtendsList extendsList = clazz.getExtendsList();
    List<ClassReference> referenceElements = extendsList.getReferenceElements();
    // Collects the FQNs of the interfaces already covered by earlier extends entries, together
    // with their super-interfaces, so a repeat can be detected.
    Set<String> extendedClasses = ContainerUtil.newHashSet();

    for (ClassReference it : referenceElements) {
      String itFQN = it.getFQN();
      // Reserved names count only when written without a namespace prefix. For example, `extends
      // int` is flagged, while `extends A\int` is not.
      if (PhpLangUtil.isPhpReservedClassName(it.getName()) && it.getImmediateNamespaceName().isEmpty()) {
        createErrorAnnotation(holder, it, PhpBundle.message("annotator.reserved.class.name", it.getName()));
      }
      else if (PhpLangUtil.equalsClassNames(clazz.getFQN(), itFQN)) {
        createErrorAnnotation(holder, extendsList, (anInterface ? "Interface" : "Class") + " should not extend itself");
      }

      PsiElement element = it.resolve();
      // A trait may appear in a trait's own extends list, but a class or interface extending a
      // trait is rejected. The separate rule below rejects any extends list on a trait.
      if (element instanceof PhpClass && ((PhpClass)element).isTrait() && !clazz.isTrait()) {
        createErrorAnnotation(holder, extendsList, "Class cannot extend from trait");
      }

      if (anInterface) {
        if (extendedClasses.contains(itFQN)) {
          createErrorAnnotation(holder, it, "Interface cannot extend previously extended interface");
        }
        addAllSuperInterfaces(it, extendedClasses);
      }
    }
    // Entries in an extends list must be interfaces when the declaring type is an interface, and
    // classes otherwise.
    checkClassRefsOfAppropriateType(clazz, anInterface, referenceElements);
    if (clazz.isTrait() && !referenceElements.isEmpty()) {
      createErrorAnnotation(holder, extendsList, "A trait cannot extend a class");
    }
    // An `extends` keyword with no names after it leaves a non-empty list node without references.
    if (extendsList.getFirstChild() != null && referenceElements.isEmpty()) {
      createErrorAnnotation(holder, extendsList, "Empty extends list");
    }

    ImplementsList implementsList = clazz.getImplementsList();
    referenceElements = implementsList.getReferenceElements();
    Set<String> implementedInterfaces = ContainerUtil.newHashSet();
    for (ClassReference it : referenceElements) {
      String itFQN = it.getFQN();
      if (PhpLangUtil.equalsClassNames(clazz.getFQN(), itFQN)) {
        createErrorAnnotation(holder, implementsList, "Class should not implement itself");
      }

      if (implementedInterfaces.contains(itFQN)) {
        createErrorAnnotation(holder, it, "Class cannot implement previously implemented interface");
      }
      // Accumulates each implemented interface and its ancestors, so the duplicate test above also
      // catches an interface already implied by an earlier entry.
      addAllSuperInterfaces(it, implementedInterfaces);
    }
    // Every implements entry must resolve to an interface, whatever kind of type declares it.
    checkClassRefsOfAppropriateType(clazz, true, referenceElements);
    if (clazz.isTrait() && !referenceElements.isEmpty()) {
      createErrorAnnotation(holder, implementsList, "A trait cannot implement an interface");
    }
    if (implementsList.getFirstChild() != null && referenceElements.isEmpty()) {
      createErrorAnnotation(holder, implementsList, "Empty implements list");
    }

    // The set lives in the anonymous processor, so it spans every method the hierarchy processor
    // reports for this class. Names are lower-cased because PHP method names are case-insensitive,
    // and the second report of a name is flagged. Returning true keeps the walk going.
    PhpClassHierarchyUtils.processMethods(clazz, clazz, new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
      final Set<String> methodNames = new THashSet<>();

      @Override
      public boolean process(Method method, PhpClass subClass, PhpClass baseClass) {
        String name = method.getName().toLowerCase();
        if (!StringUtil.isEmpty(name)) {
          if (methodNames.contains(name)) {
            ASTNode nameNode = method.getNameNode();
            createErrorAnnotation(holder, nameNode, "Method with same name already defined in this class");
          }
          methodNames.add(name);
        }
        return true;
      }
    }, true);

    PhpClassHierarchyUtils.processFields(clazz, clazz, new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
      final Set<String> propNames = new THashSet<>();
      final Set<String> fieldNames = new THashSet<>();
      final Set<String> constantNames = new THashSet<>();

      @Override
      public boolean process(Field field, PhpClass subClass, PhpClass baseClass) {
        // Constants, doc-comment properties and regular fields use separate sets. A constant and a
        // field may share a name, and so may an `@property` and a field.
        Set<String> names = field.isConstant() ? constantNames : PhpPsiUtil.getParentByCondition(field, true, PhpDocComment.INSTANCEOF) != null ? propNames : fieldNames;

        String name = field.getName();
        if (!StringUtil.isEmpty(name)) {
          if (names.contains(name)) {
            ASTNode nameNode = field.getNameNode();
            createErrorAnnotation(holder, nameNode, (field.isConstant() ? "Constant" : "Field") +
                                                     " with same name already defined in this class");
          }
          names.add(name);
        }

        // Reported against the type being processed: a real field, neither a constant nor a doc
        // property, found on an interface.
        if (subClass.isInterface() && !(field instanceof PhpDocProperty) && !field.isConstant()) {
          createErrorAnnotation(holder, field, "Interfaces may not include member variables");
        }
        return true;
      }
    }, true);

    // A second walk, with the final argument false, checks inheritance rules. The first occurrence
    // of each name is recorded, and later occurrences are compared against it.
    PhpClassHierarchyUtils.processFields(clazz, clazz, new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
      final Map<String, Pair<Field, Access>> classConstants = new THashMap<>();
      final Set<String> myStaticSet = new THashSet<>();
      final Set<String> myNonStaticSet = new THashSet<>();
      final Map<String, Pair<Field, Access>> myFieldMap = new THashMap<>();

      @Override
      public boolean process(Field field, PhpClass subClass, PhpClass baseClass) {
        // A doc-comment property makes the callback return false. The error branches below return
        // the same value after reporting.
        if (field instanceof PhpDocProperty) return false;
        if (field instanceof PhpClassImpl.MyRenamableFakePsiElement) return true;
        // Fields from other files are skipped without being recorded, so only members declared in
        // this file take part in the comparisons.
        if (clazz.getContainingFile() != field.getContainingFile()) return true;

        String fieldName = field.getName();
        PhpModifier modifier = field.getModifier();
        Access superAccess = modifier.getAccess();

        if (field.isConstant()) {
          ASTNode nameNode = null;
          // A constant name seen before means a later occurrence overrides or re-inherits it. The
          // error is placed on the first recorded field's name node, and nothing is reported if
          // that node is null.
          if (classConstants.containsKey(fieldName)) {
            Field f = classConstants.get(fieldName).first;
            if (f != null) {
              nameNode = f.getNameNode();
            }
            // Interface constants may not be re-inherited or overridden. The rule applies when the
            // class or the type reporting this occurrence is an interface.
            if (anInterface || subClass.isInterface()) {
              createErrorAnnotation(holder, nameNode, "Cannot inherit previously-inherited or override constant " + fieldName +
                                                      " from interface " + subClass.getName());
            }

            Access childAccess = classConstants.get(fieldName).second;
            // superAccess belongs to this later occurrence and childAccess to the one recorded
            // first. The order is decided by Access.isWeakerThan, and a violation is reported
            // once, after which the callback returns false.
            if (superAccess.isWeakerThan(childAccess)) {
              createErrorAnnotation(holder, nameNode, "Access level to " + clazz.getName() + "::" + fieldName +
                                                      " must be " + superAccess + " (as in class " + subClass.getName() +
                                                      ") or weaker");
              return false;
            }
          }
          else {
            classConstants.put(fieldName, Pair.create(field, superAccess));
          }
        }
        else {
          ASTNode nameNode = null;
          if (myFieldMap.containsKey(fieldName)) {
            Field f = myFieldMap.get(fieldName).first;
            if (f != null) {
              nameNode = f.getNameNode();
            }
            Access childAccess = myFieldMap.get(fieldName).second;
            if (superAccess.isWeakerThan(childAccess)) {
              createErrorAnnotation(holder, nameNode, "Access level to " + clazz.getName() + "::$" + fieldName +
                                                      " must be " + superAccess + " (as in class " + subClass.getName() +
                                                      ") or weaker");
              return false;
            }

            // A property defined both by a used trait and by a class must match. Access plus
            // default-value text is compared as one string, so `public $a = 1` against `public $a
            // = 2` differs. If the recorded field is null, field2 is null and the comparison
            // fails.
            if (subClass.isTrait() && !baseClass.isTrait()) {
              PsiElement value = field.getDefaultValue();
              String field1 = field.getModifier().getAccess() + (value != null ? value.getText() : "");

              PsiElement v = f != null ? f.getDefaultValue() : null;
              String field2 = f != null ? f.getModifier().getAccess() + (v != null ? v.getText() : "") : null;

              if (!field1.equals(field2)) {
                createErrorAnnotation(holder, nameNode, baseClass.getName() + " and " + subClass.getName() + " define the same property " +
                                                         fieldName);
              }
            }
          }
          else {
            myFieldMap.put(fieldName, Pair.create(field, superAccess));
          }
          // Static and non-static names sit in separate sets filled by first sighting. A later
          // occurrence with the other staticness is flagged unless it is private. A name already
          // in either set is never added again.
          if (myStaticSet.contains(fieldName)) {
            if (!modifier.isStatic() && !modifier.isPrivate()) {
              createErrorAnnotation(holder,
                                    nameNode,
                                    "Cannot redeclare non static " + subClass.getName() + "::$" + fieldName + " as static " +
                                    clazz.getName() + "::$" + fieldName);
              return false;
            }
          }
          else if (myNonStaticSet.contains(fieldName)) {
            if (modifier.isStatic() && !modifier.isPrivate()) {
              createErrorAnnotation(holder,
                                    nameNode,
                                    "Cannot redeclare static " + subClass.getName() + "::$" + fieldName + " as non static " +
                                    clazz.getName() + "::$" + fieldName);
              return false;
            }
          }
          else if (modifier.isStatic()) {
            myStaticSet.add(fieldName);
          }
          else {
            myNonStaticSet.add(fieldName);
          }
        }
        return true;
      }
    }, false);
  }

  private static void addAllSuperInterfaces(@NotNull ClassReference reference, @NotNull final Set<String> interfaces) {
    PsiElement phpClass = reference.resolve();
    // Skips the walk when the interface is already in the set, because its ancestors were then
    // added with it. Both flags passed to processSuperInterfaces are true.
    if (phpClass instanceof PhpClass && !interfaces.contains(((PhpClass)phpClass).getFQN())) {
      PhpClassHierarchyUtils.processSuperInterfaces((PhpClass)phpClass, true, true, superInterface -> {
        interfaces.add(superInterface.getFQN());
        return true;
      });
    }
  }

  private static void createErrorAnnotation(AnnotationHolder holder, @Nullable ASTNode node, @NotNull String message) {
    // Zero-length nodes are skipped, which also covers incomplete code where the parser produced
    // empty elements. An error on empty text would have no visible range.
    if (node != null && node.getTextLength() != 0) {
      holder.createErrorAnnotation(node, message);
    }
  }

  private static Annotation createErrorAnnotation(AnnotationHolder holder, @Nullable PsiElement e, @NotNull String message) {
    // Returns the created annotation so a caller can attach more to it, or null when skipped.
    // checkClassRefsOfAppropriateType uses the return value.
    if (e != null && e.getTextLength() != 0) {
      return holder.createErrorAnnotation(e, message);
    }
    return null;
  }

  public void checkControlFlow(final Function function) {
    // An identity comparison with the EMPTY constant is the control-flow builder's signal that it
    // did not produce instructions. The warning goes on the name, or on the whole function when
    // the name is missing.
    if (function.getControlFlow().getInstructions() == PhpControlFlowImpl.EMPTY) {
      ASTNode nameNode = function.getNameNode();
      holder.createWarningAnnotation(nameNode != null ? nameNode.getPsi() : function, "Control flow is too big to analyse");
    }
  }

  @Override
  public void visitPhpFunction(final Function function) {
    checkControlFlow(function);

    ASTNode nameNode = function.getNameNode();
    if (!function.isClosure()) {
      PsiElement firstChild = function.getFirstChild();
      // A named function declaration that starts with `static` is only valid as an anonymous
      // closure, so `static function foo() {}` is reported.
      if (PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.kwSTATIC)) {
        createErrorAnnotation(holder, firstChild, "Anonymous function expected");
      }

      highlightInfo(nameNode, PhpHighlightingData.FUNCTION);

      PsiElement parent = function.getParent();
      // A named function whose parent is a closure expression, as in `$f = function foo() {};`, is
      // rejected on its name.
      if (parent instanceof PhpExpression && PhpPsiUtil.isOfType(parent, PhpElementTypes.CLOSURE) && nameNode != null) {
        createErrorAnnotation(holder, nameNode, "Anonymous function expected");
      }
    }

    checkParametersRedefinition(function);

    PhpReturnType returnTypeElement = function.getReturnType();
    if (returnTypeElement != null) {
      // Only the return type's class reference is checked for reserved names written with a root
      // namespace prefix.
      checkInvalidClassName(returnTypeElement.getClassReference());
    }
  }

  @Override
  public void visitPhpMethod(final Method method) {
    checkControlFlow(method);

    // A method body shows up as a GroupStatement child. Its absence means the declaration ends in
    // a semicolon.
    boolean hasBody = PsiTreeUtil.getChildOfType(method, GroupStatement.class) != null;
    boolean isAbstract = method.isAbstract();
    ASTNode nameNode = method.getNameNode();

    highlightInfo(nameNode, PhpHighlightingData.FUNCTION);

    // Exactly one of abstract and body must hold. For an interface method with a body, the message
    // names the interface rule instead of the generic one.
    if ((!isAbstract && !hasBody) || (isAbstract && hasBody)) {
      if (nameNode != null) {
        PhpClass clazz = method.getContainingClass();
        if (clazz != null && clazz.isInterface() && hasBody) {
          createErrorAnnotation(holder, nameNode, "Interface method can't have body");
        }
        else {
          createErrorAnnotation(holder, nameNode, "Method should either have body or be abstract");
        }
      }
    }

    PsiElement last = method.getLastChild();
    // A non-abstract method whose last token is `;` has a stray semicolon after its body.
    if (!method.isAbstract() && last instanceof LeafPsiElement && ";".equals(last.getText())) {
      createErrorAnnotation(holder, last, "Method should not be finished with ';'");
    }

    checkMemberModifiers(method, holder);

    PhpReturnType returnType = method.getReturnType();
    if (nameNode != null && returnType != null) {
      CharSequence name = method.getNameCS();
      // Constructors, destructors and `__clone` may not declare return types. Names are compared
      // case-insensitively.
      if (PhpLangUtil.equalsMethodNames("__construct", name) ||
          PhpLangUtil.equalsMethodNames("__destruct", name) ||
          PhpLangUtil.equalsMethodNames("__clone", name)) {
        createErrorAnnotation(holder, returnType, "Return type declaration is not allowed");
      }
    }

    if (returnType != null && PhpPsiUtil.isOfType(returnType.getClassReference().getFirstChild(), PhpTokenTypes.kwSTATIC)) {
      createErrorAnnotation(holder, returnType, "'static' is not allowed in return type declaration");
    }

    if (returnType != null) {
      checkInvalidClassName(returnType.getClassReference());
    }

    // `__clone` takes no arguments. The error covers the whole parameter list and names the class,
    // or uses an empty name when there is no containing class.
    if (nameNode != null && PhpLangUtil.equalsMethodNames("__clone", method.getNameCS()) && method.getParameters().length != 0) {
      ParameterList parameters = (ParameterList)PhpPsiUtil.getChildByCondition(method, ParameterList.INSTANCEOF);
      assert parameters != null;
      PhpClass containingClass = method.getContainingClass();
      String className = containingClass != null ? containingClass.getName() : "";
      createErrorAnnotation(holder, parameters, "Method " + className + "::__clone() cannot accept any arguments");
    }

    checkParametersRedefinition(method);
  }

  private void checkParametersRedefinition(@NotNull Function function) {
    // Applies only from PHP 7.0, the level at which duplicate parameter names became a compile
    // error.
    if (PhpProjectConfigurationFacade.getInstance(function.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP700)) {
      Parameter[] parameters = function.getParameters();
      if (parameters.length > 1) {
        // Two parameters need one comparison. The general path keeps the first occurrence of each
        // name and flags every later one. For example, `($a, $b, $a)` flags only the third, and
        // the comparison is case-sensitive.
        if (parameters.length == 2 && parameters[0].getName().equals(parameters[1].getName())) {
          createErrorAnnotation(holder, parameters[1], "Redefinition of parameters is not allowed");
        }
        else {
          Set<String> duplicates = ContainerUtil.newHashSet();
          Arrays.stream(parameters).filter(parameter -> !duplicates.add(parameter.getName()))
                .forEach(parameter -> createErrorAnnotation(holder, parameter, "Redefinition of parameters is not allowed"));
        }
      }
    }
  }

  @Override
  public void visitPhpField(final Field field) {
    PhpClass aClass = field.getContainingClass();
    // Fields are always reached inside a class here; the assert documents that.
    assert aClass != null;
    ASTNode nameNode = field.getNameNode();

    if (field.isConstant()) {
      if (aClass.isTrait()) {
        createErrorAnnotation(holder, field, "Traits cannot have constants");
      }
      // `const class = 1` is detected through the token type of the name, because `class` is lexed
      // as the keyword. That name is reserved for `Foo::class`.
      if (PhpTokenTypes.kwCLASS.equals(PsiUtilCore.getElementType(nameNode))) {
        createErrorAnnotation(holder,
          nameNode, "A class constant must not be called 'class'; it is reserved for class name fetching");
      }
    }
    else {
      // Regular fields are coloured by staticness here. Constants are coloured below, and only
      // when they have a value.
      highlightInfo(nameNode, field.getModifier().isStatic() ? PhpHighlightingData.STATIC_FIELD : PhpHighlightingData.INSTANCE_FIELD);
    }

    PsiElement defaultValue = field.getDefaultValue();
    if (null != defaultValue) {
      if (field.isConstant()) {
        highlightInfo(nameNode, PhpHighlightingData.CONSTANT);

        // Constant values and field defaults are validated by different PhpCodeValidationUtil
        // predicates, because the two allow different expression kinds.
        if (!PhpCodeValidationUtil.isAllowedAsClassConstantValue(defaultValue)) {
          createErrorAnnotation(holder, defaultValue, "expression is not allowed as class constant value");
        }
      }
      else if (!PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(defaultValue)) {
        createErrorAnnotation(holder, defaultValue, "expression is not allowed as field default value");
      }
    }

    // Interface members skip the modifier checks in this path.
    if (!aClass.isInterface()) {
      checkMemberModifiers(field, holder);
    }
  }

  @Override
  public void visitPhpConstant(final Constant constant) {
    // `define()` calls are excluded; only `const` declarations are checked.
    if (!(constant instanceof PhpDefine)) {
      String constantName = constant.getName();
      if (PhpLangUtil.isBuiltInConstant(constantName)) {
        createErrorAnnotation(holder, constant, "Cannot redeclare constant " + constantName);
      }

      highlightInfo(constant.getNameNode(), PhpHighlightingData.CONSTANT);

      PsiElement value = constant.getValue();
      if (value != null && !PhpCodeValidationUtil.isAllowedAsConstantValue(value)) {
        createErrorAnnotation(holder, value, "expression is not allowed as constant value");
      }


      // The nearest named ancestor other than a namespace, such as a function or class, or any
      // control-statement ancestor, means the `const` is not at top level. For example, `if ($x) {
      // const A = 1; }` is flagged.
      PhpNamedElement namedElement = (PhpNamedElement)PhpPsiUtil.getParentByCondition(constant, true, PhpNamedElement.INSTANCEOF);

      if ((null != namedElement && !(namedElement instanceof PhpNamespace)) || null != PhpPsiUtil.getParentByCondition(constant, true, ControlStatement.INSTANCEOF)) {
        createErrorAnnotation(holder, constant, "Constants defined using the const keyword must be declared at the top-level scope");
      }
    }
  }

  @Override
  public void visitPhpBreak(@NotNull final PhpBreak breakStatement) {
    checkBreakOrContinue(breakStatement, holder);
  }

  @Override
  public void visitPhpContinue(final PhpContinue continueStatement) {
    checkBreakOrContinue(continueStatement, holder);
  }

  @Override
  public void visitPhpModifierList(final PhpModifierList modifierList) {
    PsiElement parent = modifierList.getParent();
    ASTNode parentNode = parent.getNode();
    IElementType parentType = parentNode.getElementType();

    // Modifiers on a field group get the field-specific abstract and final checks. Every other
    // modifier list falls back to the base visitor.
    if (PhpElementTypes.CLASS_FIELDS == parentType) {
      checkFieldsModifiers(modifierList, holder);
    }
    else {
      super.visitPhpModifierList(modifierList);
    }
  }

  @Override
  public void visitPhpNewExpression(NewExpression expression) {
    ClassReference classReference = expression.getClassReference();
    PhpClass containingClass = (PhpClass)PsiTreeUtil.getParentOfType(expression, PhpClass.class);

    // `new static` is skipped because its class is known only at runtime.
    if (null != classReference && !PhpLangUtil.equalsClassNames("static", classReference.getName())) {
      PsiElement resolvedElement = classReference.resolve();
      // A class reference can resolve to a constructor Method. It is replaced by that method's
      // class.
      if (resolvedElement instanceof Method) {
        resolvedElement = ((Method)resolvedElement).getContainingClass();
      }
      if (resolvedElement instanceof PhpClass) {
        PhpClass clazz = (PhpClass)resolvedElement;

        if (clazz.isInterface()) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.interface", clazz.getName()));
        }
        else if (clazz.isTrait() && !PhpLangUtil.equalsClassNames("self", classReference.getName())) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.trait", clazz.getName()));
        }
        else if (clazz.isAbstract()) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.abstract", clazz.getName()));
        }

        Method ctor = clazz.getConstructor();
        if (null != ctor) {
          // The constructor may be inherited, so access is judged against the class that declares
          // it, not the class named after `new`.
          clazz = ctor.getContainingClass();
          if (null != clazz) {
            // Counts as inside when the enclosing class is the constructor's class, or when that
            // class is a trait among the enclosing class's traits.
            boolean insideClass = null != containingClass &&
                                  (containingClass.equals(clazz) || clazz.isTrait() && ArrayUtil.contains(clazz, containingClass.getTraits()));
            boolean insideClassHierarchy = null != containingClass &&
                                           (PhpClassHierarchyUtils.isSuperClass(clazz, containingClass, false) ||
                                            PhpClassHierarchyUtils.isSuperClass(containingClass, clazz, false));
            Access access = ctor.getAccess();
            // A private constructor requires being inside. A protected one also allows code
            // anywhere in the hierarchy, in either direction. For example, `new A()` at file level
            // with a private constructor is reported.
            if (!insideClass && access.isPrivate() || !insideClassHierarchy && !insideClass && access.isProtected()) {
              String name = ctor.getContainingClass().getName();
              createErrorAnnotation(holder, expression, "Call to " + access + " " + name + "::__construct() from invalid context");
            }
          }
        }
      }
    }
  }

  @Override
  public void visitPhpThrow(PhpThrow throwStatement) {
    PsiElement argument = throwStatement.getArgument();

    // Only arguments with a type are checked. Anything else is not judged.
    if (argument instanceof PhpTypedElement && !isCouldBeDerivedFromException(throwStatement.getProject(), (PhpTypedElement) argument)) {
      createErrorAnnotation(holder, argument, PhpBundle.message("inspection.wrong.exception.type.problem.throw"));
    }
  }

  @Override
  public void visitPhpCatch(Catch phpCatch) {
    Collection<ClassReference> exceptionTypes = phpCatch.getExceptionTypes();
    for (ClassReference exceptionType : exceptionTypes) {
      // An impossible catch type is only a warning, whereas an impossible throw argument is an
      // error.
      if (null != exceptionType && !isCouldBeDerivedFromException(phpCatch.getProject(), exceptionType)) {
        holder.createWarningAnnotation(exceptionType, PhpBundle.message("inspection.wrong.exception.type.problem.catch"));
      }
    }
  }

  @Override
  public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
    final PhpPsiElement firstChild = expression.getFirstPsiChild();
    for (PhpPsiElement psiChild = firstChild; psiChild != null; psiChild = psiChild.getNextPsiSibling()) {
      final IElementType type = psiChild.getFirstChild().getNode().getElementType();
      // Each interpolated part of the string is a PSI child. A part is flagged unless it is a
      // plain variable, or its first inner element is a variable, an array access or a nested
      // string literal. A part wrapping a field, method or function reference passes unless the
      // part itself starts with `${` or a variable token.
      if (!(psiChild instanceof Variable && psiChild.getFirstPsiChild() == null) &&
          !(psiChild.getFirstPsiChild() instanceof Variable) &&
          !(psiChild.getFirstPsiChild() instanceof ArrayAccessExpression) &&
          !(psiChild.getFirstPsiChild() instanceof StringLiteralExpression) &&
          (PhpTokenTypes.DOLLAR_LBRACE.equals(type) ||
           PhpStubElementTypes.VARIABLE.equals(type) ||
           !(psiChild.getFirstPsiChild() instanceof FieldReference) &&
           !(psiChild.getFirstPsiChild() instanceof MethodReference) &&
           !(psiChild.getFirstPsiChild() instanceof FunctionReference))) {
        createErrorAnnotation(holder, psiChild, "Only simple expressions are allowed");
      }
    }

    // HEREDOC_END must be followed by a newline
    if (expression.isHeredoc() && PhpPsiUtil.isOfType(expression.getLastChild(), PhpTokenTypes.HEREDOC_END)) {
      // The literal ends right after the closing identifier. The leaf at that offset or the one
      // after must start with a newline. For `EOT;` followed by a newline, the first leaf is `;`
      // and the second starts with the newline, so it passes. For `EOT);` it fails, and so does
      // end of file, where both lookups return null.
      int offset = expression.getTextOffset() + expression.getTextLength();
      final FileASTNode node = expression.getContainingFile().getNode();
      final ASTNode at0 = node.findLeafElementAt(offset);
      if (at0 == null || at0.getChars().charAt(0) != '\n') {
        final ASTNode at1 = node.findLeafElementAt(offset + 1);
        if (at1 == null || at1.getChars().charAt(0) != '\n') {
          createErrorAnnotation(holder, expression.getLastChild(), "Newline expected immediately after HEREDOC_END");
        }
      }
    }

    // Called after the local checks so the base visitor's processing of the literal still runs.
    super.visitPhpStringLiteralExpression(expression);
  }

  @Override
  public void visitPhpGotoLabel(PhpGotoLabel label) {
    final ASTNode nameNode = label.getNameNode();
    if (nameNode != null) {
      // Goto label declarations are coloured; duplicates are found by
      // PhpLabelDuplicateCheckerVisitor.
      Annotation annotation = holder.createInfoAnnotation(nameNode, null);
      annotation.setTextAttributes(PhpHighlightingData.GOTO_LABEL);
    }
  }

  public static boolean isCouldBeDerivedFromException(@NotNull final Project project, @NotNull final PhpTypedElement typedElement) {
    PhpType completedType = typedElement.getType().global(project);
    PhpIndex phpIndex = PhpIndex.getInstance(project);

    // A type convertible to Throwable passes at once.
    if (!PhpType.THROWABLE.isConvertibleFrom(completedType, phpIndex)) {
      for (String type : completedType.getTypes()) {
        // Otherwise any non-primitive member still gives the benefit of the doubt: a class missing
        // from the index may be throwable, and an interface may be implemented by a throwable
        // class.
        if (!PhpType.isPrimitiveType(type)) {
          if (phpIndex.getClassesByFQN(type).isEmpty()) {
            return true;
          }

          if (!phpIndex.getInterfacesByFQN(type).isEmpty()) {
            return true;
          }
        }
      }

      // Only primitive members, or indexed non-interface classes that are not throwable, reach
      // here. For example, `throw "x"` or a type that is only a plain class not implementing
      // Throwable.
      return false;
    }

    return true;
  }

  @Override
  public void visitPhpParameter(Parameter parameter) {
    final PsiElement method = PhpPsiUtil.getParentByCondition(parameter, Method.INSTANCEOF);
    // Parameters of `@method` doc declarations are skipped entirely.
    if (method instanceof PhpDocMethod) {
      return;
    }

    final PsiElement defaultValue = parameter.getDefaultValue();
    if (defaultValue != null) {
      if (parameter.isVariadic()) {
        createErrorAnnotation(holder, defaultValue, "Variadic parameter cannot have a default value");
      }
      else if (defaultValue instanceof PhpTypedElement) {
        // The default's type is resolved in the parameter's context. A default that may be null is
        // always accepted, because null is a valid default for any declared type.
        final PhpType defaultValueType = ((PhpTypedElement)defaultValue).getType().globalLocationAware(parameter);
        if (!PhpType.intersects(PhpType.NULL, defaultValueType)) {
          final PhpType parameterType = parameter.getDeclaredType().globalLocationAware(parameter);
          // Decides which message applies. When every declared type is primitive, the default is
          // judged with isCompatible; a class-typed parameter accepts no non-null default at all.
          // For example, `int $x = "a"` gets the type-mismatch message, and `Foo $x = 1` gets the
          // class-type message.
          boolean primitiveType = parameterType.getTypes().stream().allMatch(PhpType::isPrimitiveType);
          if (!parameterType.isEmpty() && !(primitiveType && isCompatible(parameterType, defaultValueType, defaultValue))) {
            if (primitiveType) {
              createErrorAnnotation(holder, defaultValue, "Argument passed must be of the type " + parameterType + ", " +
                                                          defaultValueType + " given");
            }
            else {
              createErrorAnnotation(holder, defaultValue, "Default value for parameters with a class type can only be NULL");
            }
          }
        }
      }

      // Independent of the type check: the default must also be an expression PHP allows in a
      // parameter default.
      if (!PhpCodeValidationUtil.isAllowedAsParameterDefaultValue(defaultValue)) {
        createErrorAnnotation(holder, defaultValue, "expression is not allowed as parameter default value");
      }
    }

    // Any PSI sibling after a variadic parameter means it is not the last one.
    if (parameter.isVariadic() && parameter.getNextPsiSibling() != null) {
      createErrorAnnotation(holder, parameter, "Only the last parameter can be variadic");
    }

    // Every direct child is passed, so the type hint's class reference is included.
    for (PsiElement child = parameter.getFirstChild(); child != null; child = child.getNextSibling()) {
      checkInvalidClassName(child);
    }

    // `$this` is rejected as a parameter name. The comparison is exact.
    if ("this".equals(parameter.getName())) {
      createErrorAnnotation(holder, parameter, "Cannot use $this as parameter");
    }

    highlightInfo(parameter.getNameNode(), PhpHighlightingData.PARAMETER);
  }

  private static boolean isCompatible(@NotNull PhpType parameterType,
                                      @NotNull PhpType defaultValueType,
                                      @NotNull PsiElement defaultValue) {
    // Literal-like defaults, meaning anything except named constants, class constants, array
    // accesses and array literals, or the constants true and false, are judged by plain type
    // intersection. A float parameter also accepts int. For example, `float $x = 1` passes through
    // FLOAT_INT, and `int $x = 1.5` fails.
    if (!(defaultValue instanceof ConstantReference) && !(defaultValue instanceof ClassConstantReference) &&
        !(defaultValue instanceof ArrayAccessExpression) && !(defaultValue instanceof ArrayCreationExpression) ||
        defaultValue instanceof ConstantReference && (PhpLangUtil.isTrue((ConstantReference)defaultValue) ||
                                                      PhpLangUtil.isFalse((ConstantReference)defaultValue))) {
      boolean isFloat = PhpType.intersects(PhpType.FLOAT, parameterType);

      return PhpType.intersects(isFloat ? PhpType.FLOAT_INT : parameterType, defaultValueType);
    }
    else if (PhpType.intersects(PhpType.FLOAT_INT, parameterType) && PhpType.intersects(PhpType.STRING, defaultValueType))
      return false;
    else return parameterType.isConvertibleFrom(defaultValueType, PhpIndex.getInstance(defaultValue.getProject()));
  }

  private void checkInvalidClassName(final PsiElement element) {
    if (element instanceof ClassReference) {
      final ClassReference classReference = (ClassReference)element;
      // Only root-qualified references are checked, such as a leading-backslash name. The name
      // form of the text is tested against PHP's reserved class names.
      if ("\\".equals(classReference.getImmediateNamespaceName())) {
        String type = element.getText();
        if (PhpLangUtil.isPhpReservedClassName(PhpLangUtil.toName(type))) {
          createErrorAnnotation(holder, element, PhpBundle.message("annotator.invalid.class.name", type));
        }
      }
    }
  }

  private static void checkBreakOrContinue(StatementWithArgument breakOrContinue, AnnotationHolder holder) {
    PsiElement argument = breakOrContinue.getArgument();
    Integer arg;
    Statement loopStatement;

    // A bare `break` or `continue` means a depth of 1.
    if (argument == null) {
      arg = 1;
    }
    else {
      // PhpCodeInsightUtil.toInt gives null when the argument is not a usable integer. The lookup
      // then falls back to depth 1, and any message shows "any" instead of a number.
      arg = PhpCodeInsightUtil.toInt(argument);
    }

    if (arg != null) {
      loopStatement = PhpPsiUtil.getLoopStatement(breakOrContinue, arg);
    }
    else {
      loopStatement = PhpPsiUtil.getLoopStatement(breakOrContinue, 1);
    }

    // No loop found at that depth means the statement jumps out of too few enclosing loops. For
    // example, `break 3;` inside two loops is reported.
    if (loopStatement == null) {
      createErrorAnnotation(holder, breakOrContinue, PhpBundle.message("annotator.cannot.break.continue", arg != null ? arg : "any"));
    }
  }

  private static void checkMemberModifiers(PhpClassMember member, AnnotationHolder holder) {
    // A method's modifiers are its first PSI child. A field's modifiers are the first child of its
    // parent field group, which all fields of one declaration share.
    PsiElement modifierList = member instanceof Method ? member.getFirstPsiChild() : member.getParent().getFirstChild();
    ASTNode[] nodes = modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS);
    int staticMod = 0, visibilityMod = 0, abstractnessMod = 0, finalityMod = 0;

    // Tokens are scanned in source order and counted per kind. Each error lands on the token where
    // the rule first breaks: `abstract` after `final` or on a private member, and `final` after
    // `abstract`.
    for (ASTNode node : nodes) {
      PhpModifier modifier = member.getModifier();
      IElementType type = node.getElementType();

      if (type == PhpTokenTypes.kwSTATIC) {
        ++staticMod;
      }
      else if (type == PhpTokenTypes.kwABSTACT) {
        if (finalityMod > 0 || modifier.isPrivate()) {
          createErrorAnnotation(holder, node.getPsi(), "Abstract modifier is not allowed here");
        }
        ++abstractnessMod;
      }
      else if (type == PhpTokenTypes.kwFINAL) {
        if (abstractnessMod > 0) {
          createErrorAnnotation(holder, node.getPsi(), "Final modifier is not allowed here");
        }
        ++finalityMod;
      }
      else if (PhpTokenTypes.tsVISIBILITY_MODIFIERS.contains(type)) {
        ++visibilityMod;
      }

      // On interface members, any abstract or final token, or a visibility other than public, is
      // flagged. Because the counts persist, every later token is flagged too.
      PhpClass containingClass = member.getContainingClass();
      if (containingClass != null && containingClass.isInterface() &&
          (abstractnessMod > 0 || finalityMod > 0 || visibilityMod > 0 && !modifier.isPublic())) {
        createErrorAnnotation(holder, node.getPsi(), "Access type for interface member must be omitted");
      }
      else if (staticMod > 1 || abstractnessMod > 1 || finalityMod > 1 || visibilityMod > 1) {
        // A second modifier of the same kind is flagged, and so is every token after it. For
        // example, in `public public function f()`, the second `public` is flagged.
        createErrorAnnotation(holder, node.getPsi(), "Multiple modifiers are not allowed");
      }
    }
  }

  private static void checkFieldsModifiers(PhpModifierList modifierList, AnnotationHolder holder) {
    ASTNode modifierListNode = modifierList.getNode();
    // Fields may be neither abstract nor final. Only the first token of each kind is reported.
    ASTNode abstractNode = modifierListNode.findChildByType(PhpTokenTypes.kwABSTACT);
    if (abstractNode != null) {
      createErrorAnnotation(holder, abstractNode, "Fields cannot be declared abstract");
    }
    ASTNode finalNode = modifierListNode.findChildByType(PhpTokenTypes.kwFINAL);
    if (finalNode != null) {
      createErrorAnnotation(holder, finalNode, "Fields cannot be declared final");
    }
  }

  private void checkClassRefsOfAppropriateType(PhpClass clazz,
                                               boolean expectingInterfaces,
                                               @NotNull List<ClassReference> referenceElements) {
    for (ClassReference classRef : referenceElements) {
      PsiElement element = classRef.resolve();
      // A reference that resolves to the wrong kind is flagged, for example a class in an
      // implements list. A PhpExchangeExtendsImplementsQuickFix is attached to the error so the
      // reference can be moved to the other list.
      if (element instanceof PhpClass && (((PhpClass)element).isInterface() != expectingInterfaces)) {
        createErrorAnnotation(holder, classRef,
                              PhpBundle.message(expectingInterfaces ? "php.annotator.expecting.interface" : "php.annotator.expecting.class"))
          .registerFix(new PhpExchangeExtendsImplementsQuickFix(clazz, classRef));
      }
    }
  }

  @Override
  public void visitPhpYield(PhpYield element) {
    Function function = (Function)PhpPsiUtil.getParentByCondition(element, Function.INSTANCEOF);

    // A `yield` needs an enclosing function or closure; at file level it is an error.
    if (function == null) {
      createErrorAnnotation(holder, element, "The 'yield' expression can only be used inside a function");
    }
    else {
      PsiElement returnType = function.getReturnType();
      if (returnType != null) {
        PhpType declaredType = function.getDeclaredType().globalLocationAware(element);
        // With a declared return type, the type must intersect the generator types or the probable
        // generator types defined by PhpInconsistentReturnPointsInspection. The message shows the
        // type relative to the function's namespace.
        if(!PhpType.intersects(PhpInconsistentReturnPointsInspection.GENERATOR_TYPE, declaredType) &&
           !PhpType.intersects(PhpInconsistentReturnPointsInspection.PROBABLY_GENERATOR_TYPE, declaredType)) {
          String type = declaredType.toStringRelativized(function.getNamespaceName());
          createErrorAnnotation(holder, returnType, "Generators may only declare a return type of Generator, Iterator or Traversable, " +
                                                    "or iterable, " + type + " is not permitted");
        }
      }
    }
  }

  @Override
  public void visitPhpStatement(Statement statement) {
    // Only declare statements that carry a strict_types directive are checked.
    if (statement instanceof Declare && DeclareImpl.getStrictTypesDirective((Declare)statement) != null) {
      PsiElement phpOpeningTag = statement.getParent().getFirstChild();
      // A shebang line may come before the opening tag, so it is stepped over before looking for
      // the tag.
      if (isShebang(phpOpeningTag)) {
        phpOpeningTag = phpOpeningTag.getNextSibling();
      }
      PsiElement declare = PhpPsiUtil.getNextSibling(phpOpeningTag, Conditions.not(Statement.INSTANCEOF));

      // The directive must be the statement found right after the file's opening tag, and the tag
      // must really be an opening tag.
      if (!PhpPsiUtil.isOfType(phpOpeningTag, PhpTokenTypes.PHP_OPENING_TAG) || statement != declare) {
        createErrorAnnotation(holder, statement, PhpBundle.message("php.annotator.strict.types.first.statement"));
      }
      else if (statement.getLastChild() instanceof GroupStatement) {
        // The block form `declare(strict_types=1) { ... }` is rejected.
        createErrorAnnotation(holder, statement, PhpBundle.message("php.annotator.strict.types.block.mode"));
      }
    }
  }

  @Override
  public void visitPhpUnset(PhpUnset unsetStatement) {
    for (PhpPsiElement it : unsetStatement.getArguments()) {
      // Unsetting a static property such as `unset(A::$x)` is not allowed. Only static field
      // references among the arguments are reported.
      if (it instanceof FieldReference && ((FieldReference)it).isStatic()) {
        createErrorAnnotation(holder, it, "Static property cannot be unset");
      }
    }
  }

  public static boolean isShebang(@NotNull PsiElement element) {
    // Inline HTML in the PHP tree is mapped to the leaf at the same offset in the file's HTML
    // view, where the raw text characters live.
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.HTML)) {
      PsiFile phpFile = element.getContainingFile();
      if (phpFile != null) {
        PsiFile htmlFile = phpFile.getViewProvider().getPsi(HTMLLanguage.INSTANCE);
        if (htmlFile != null) {
          element = htmlFile.findElementAt(element.getTextOffset());
        }
      }
    }
    // A shebang is a text leaf starting with `#!` whose line end is followed directly by PHP code.
    if (PhpPsiUtil.isOfType(element, XmlTokenType.XML_DATA_CHARACTERS) &&
        element.getText().startsWith("#!")) {
      PsiElement next;
      // Walks whitespace and text leaves until a whitespace leaf containing a line break. If that
      // break is the leaf's last character, it steps one leaf further, to the element that starts
      // the next line.
      for (next = element.getNextSibling(); next instanceof PsiWhiteSpace || PhpPsiUtil.isOfType(next, XmlTokenType.XML_DATA_CHARACTERS);
           next = next.getNextSibling()) {
        if (next instanceof PsiWhiteSpace) {
          String text = next.getText();
          int lineBreak = text.indexOf('\n');
          if (lineBreak != -1) {
            if (lineBreak == text.length() - 1) {
              next = next.getNextSibling();
            }
            break;
          }
        }
      }
      if (next == null) {
        // When the walk runs off the leaf's siblings, it continues from the parent's next sibling.
        next = element.getParent().getNextSibling();
      }
      // It is a shebang only when the next line begins the embedded PHP region.
      if (PhpPsiUtil.isOfType(next, PhpElementTypes.PHP_OUTER_TYPE)) {
        return true;
      }
    }
    return false;
  }

  private class PhpDeclarationDuplicateCheckerVisitor extends PsiRecursiveElementWalkingVisitor {
    /**
     * Class and function names are case-insensitive in PHP, so both sets sort and compare without
     * regard to case.
     */
    final Set<String> classes = ContainerUtil.newTreeSet(String::compareToIgnoreCase);
    final Set<String> functions = ContainerUtil.newTreeSet(String::compareToIgnoreCase);

    /**
     * Imported constants are grouped by namespace, with the namespace key compared
     * case-insensitively. The names within a group stay case-sensitive.
     */
    final MultiMap<String, String> constants = new MultiMap<String, String>() {
      @NotNull
      @Override
      protected Map<String, Collection<String>> createMap() {
        return new TreeMap<>(String::compareToIgnoreCase);
      }

      @NotNull
      @Override
      protected Collection<String> createCollection() {
        return new SmartHashSet<>();
      }
    };

    @Override
    public void visitElement(PsiElement element) {
      if (element instanceof PhpClass) {
        visitPhpClass((PhpClass)element);
      }
      if (element instanceof Function) {
        visitPhpFunction(((Function)element));
      }
      if (element instanceof Constant) {
        visitPhpConstant((Constant)element);
      }
      if (element instanceof PhpUse) {
        visitPhpUse((PhpUse)element);
      }
      // Descends only into elements that are not classes, functions or constants, and that are
      // either not statements, or are group statements, or are constant-declaration statements. So
      // declarations inside a class body or a function body are not examined.
      if (!(element instanceof PhpClass) &&
          !(element instanceof Function) &&
          !(element instanceof Constant) &&
          (!(element instanceof Statement) || element instanceof GroupStatement ||
           PhpPsiUtil.isOfType(element, PhpElementTypes.CONSTANTS))) {
        super.visitElement(element);
      }
    }

    /**
     * Trait imports are skipped because they do not introduce names. Function and class imports
     * are keyed by namespace plus name in the shared case-insensitive sets. Constant imports are
     * keyed by name within their namespace group.
     */
    public void visitPhpUse(PhpUse use) {
      if (!use.isTraitImport()) {
        String name = use.getName();
        String namespace = use.getNamespaceName();

        if (PhpUseImpl.isOfFunction(use)) {
          checkUseDupe(use, namespace + name, functions);
        }
        else if (PhpUseImpl.isOfConst(use)) {
          checkUseDupe(use, name, constants.getModifiable(namespace));
        }
        else {
          checkUseDupe(use, namespace + name, classes);
        }
      }
    }

    /**
     * The first occurrence is recorded and any later equal key is reported. Function and class
     * imports share their sets with the declarations checked by checkDupe.
     */
    private void checkUseDupe(@NotNull PhpUse use, @NotNull final String name, Collection<String> collection) {
      if (collection.contains(name)) {
        createErrorAnnotation(holder, use, PhpBundle.message("annotator.duplicate.use.statement", use.getName()));
      }
      else {
        collection.add(name);
      }
    }

    public void visitPhpClass(PhpClass clazz) {
      checkDupe(clazz, classes);
    }

    public void visitPhpFunction(Function function) {
      checkDupe(function, functions);
    }

    public void visitPhpConstant(@NotNull Constant constant) {
      // Looks up only the names recorded from `use const` imports in the constant's namespace. A
      // `const` declaration that matches one of them is reported.
      ASTNode nameNode = constant.getNameNode();
      if (nameNode != null && constants.getModifiable(constant.getNamespaceName()).contains(constant.getName())) {
        createErrorAnnotation(holder, nameNode, "Another definition with same name exists in this file");
      }
    }

    /**
     * Declarations inside else or elseif branches are neither checked nor recorded. Alternative
     * definitions such as a fallback function in an else branch therefore do not clash with the
     * first one.
     */
    void checkDupe(final PhpNamedElement e, Set<String> set) {
      if (PsiTreeUtil.getParentOfType(e, Else.class) != null) {
        return;
      }
      if (PsiTreeUtil.getParentOfType(e, ElseIf.class) != null) {
        return;
      }
      String fqn = e.getFQN();
      ASTNode nameNode = e.getNameNode();
      // Compares FQNs, so the same short name in two namespaces does not clash. A declaration
      // without a name node is still recorded but never reported.
      if (nameNode != null && set.contains(fqn)) {
        createErrorAnnotation(holder, nameNode, "Another definition with same name exists in this file");
      }
      else {
        set.add(fqn);
      }
    }
  }

  private class PhpLabelDuplicateCheckerVisitor extends PsiRecursiveElementWalkingVisitor {
    /**
     * Holds the labels of one scope only. Each function or method gets its own walker instance and
     * set.
     */
    final Set<String> labels = new THashSet<>();
    private final PsiElement myRoot;

    /**
     * The root marks the scope this walker owns. When the walker meets that element again, it
     * recurses into it instead of starting a new walker.
     */
    public PhpLabelDuplicateCheckerVisitor(PsiElement root) {
      myRoot = root;
    }

    @Override
    public void visitElement(PsiElement element) {
      // Methods are tested before functions so they take the method path. Both paths end in
      // checkScope.
      if (element instanceof Method) {
        visitPhpMethod(((Method)element));
      }
      else if (element instanceof Function) {
        visitPhpFunction(((Function)element));
      }
      else if (element instanceof PhpGotoLabel) {
        visitPhpGotoLabel(((PhpGotoLabel)element));
      }
      else {
        super.visitElement(element);
      }
    }

    private void checkScope(PsiElement element) {
      if (element != myRoot) {
        // A nested function or method starts a fresh walker rooted at itself. So `a:` at file
        // level and `a:` inside a function do not clash.
        element.accept(new PhpLabelDuplicateCheckerVisitor(element));
      }
      else {
        super.visitElement(element);
      }
    }

    public void visitPhpMethod(Method method) {
      checkScope(method);
    }

    public void visitPhpFunction(Function function) {
      checkScope(function);
    }

    /**
     * The first label with a name is recorded, and every later one in the same scope is reported.
     */
    public void visitPhpGotoLabel(PhpGotoLabel label) {
      String labelName = label.getName();
      if (labels.contains(labelName)) {
        createErrorAnnotation(holder, label, "Label with same name already defined in current scope");
      }
      else {
        labels.add(labelName);
      }
    }
  }

  private void highlightInfo(@Nullable ASTNode node, TextAttributesKey textAttributeKey) {
    if (node == null) return;

    // The description is set only in tests, to the key's external name. In normal use the
    // annotation carries colour only.
    String description = isUnitTestMode ? textAttributeKey.getExternalName() : null;
    Annotation annotation = holder.createInfoAnnotation(node, description);
    annotation.setTextAttributes(textAttributeKey);
  }
}
