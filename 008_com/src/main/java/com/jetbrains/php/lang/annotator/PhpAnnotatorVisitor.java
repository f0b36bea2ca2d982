/*
 * Reports PHP errors, warnings and semantic highlighting to the AnnotationHolder given at
 * construction, as a PhpElementVisitor whose visit methods each check one kind of PSI element. The
 * checks cover language rules: misuse of $this, bad literals, member visibility, class and trait
 * structure, modifiers, namespaces, constants, interpolated strings, break levels and exception
 * types. Errors go through two null-tolerant createErrorAnnotation overloads, and colouring goes
 * through highlightInfo. visitPhpFile also runs two inner recursive walkers over the whole file,
 * one for duplicate top-level declarations and use imports and one for duplicate goto labels per
 * function scope. The only shared state is the holder and two static values computed once: the
 * test-mode flag and the set of predefined function names.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.lang.ASTNode;
import com.intellij.lang.FileASTNode;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowImpl;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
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
import com.jetbrains.php.lang.psi.elements.PhpElementWithModifier;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAnnotatorVisitor extends PhpElementVisitor {
  /**
   * Receives every annotation made by this visitor and by its inner walkers, which use it through
   * the enclosing instance.
   */
  private final AnnotationHolder holder;
  /**
   * Read once when the class loads. When true, highlightInfo puts the attribute key's external
   * name into each info annotation's description, so tests can tell which colouring was applied.
   */
  private static final boolean isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();

  /**
   * Built once from the completion contributor's predefined function names. isPredefined looks
   * names up here exactly and case-sensitively, and a matching call name gets no FUNCTION_CALL
   * highlighting.
   */
  private static final Set<String> ourPredefinedSymbols = new THashSet<String>(Arrays.asList(PhpCompletionContributor.predefinedFunctions));

  public PhpAnnotatorVisitor(AnnotationHolder holder) {
    this.holder = holder;
  }

  /**
   * Runs three independent checks. An unbraced namespace whose FQN is the root "\\" is flagged on
   * its first token. Then the PSI siblings directly before and after the namespace are checked for
   * global code lying outside any namespace block.
   */
  @Override
  public void visitPhpNamespace(PhpNamespace namespace) {
    if ("\\".equals(namespace.getFQN()) && !namespace.isBraced()) {
      PsiElement firstChild = namespace.getFirstChild();
      if (firstChild != null) {
        createErrorAnnotation(holder, firstChild, "Global namespace should use braced syntax");
      }
    }

    PhpPsiElement prevPsiSibling = namespace.getPrevPsiSibling();
    // A preceding sibling may be another namespace, a doc comment, a declare statement or HTML.
    // Anything else is reported as global code.
    if (prevPsiSibling != null &&
        !(prevPsiSibling instanceof PhpNamespace) &&
        !(prevPsiSibling instanceof PhpDocComment) &&
        !PhpPsiUtil.isOfType(prevPsiSibling, PhpElementTypes.DECLARE) &&
        !PhpPsiUtil.isOfType(prevPsiSibling, PhpElementTypes.HTML)) {
      createErrorAnnotation(holder, prevPsiSibling, "Global code should be enclosed in global namespace declaration");
    }

    PhpPsiElement nextPsiSibling = namespace.getNextPsiSibling();
    // The following sibling has a stricter rule than the preceding one: only another namespace or
    // a doc comment is allowed here, so declare statements and HTML after a namespace are
    // reported.
    if (nextPsiSibling != null && !(nextPsiSibling instanceof PhpNamespace) && !(nextPsiSibling instanceof PhpDocComment)) {
      createErrorAnnotation(holder, nextPsiSibling, "Global code should be enclosed in global namespace declaration");
    }
  }

  /**
   * Flags any assignment whose target is the plain variable $this. The name is compared with
   * equalsVariableNames rather than String.equals. Compound assignments arrive here too, through
   * visitPhpSelfAssignmentExpression.
   */
  @Override
  public void visitPhpAssignmentExpression(final AssignmentExpression expr) {
    final PsiElement element = expr.getVariable();
    if (element instanceof Variable && PhpLangUtil.equalsVariableNames("this", ((Variable)element).getName())) {
      createErrorAnnotation(holder, element, PhpBundle.message("this.reassignment.is.not.allowed"));
    }
  }

  @Override
  public void visitPhpExpression(final PhpExpression expression) {
    // Only number literals whose first token was lexed as an octal integer are examined. Any digit
    // 8 or 9 in the literal text makes it invalid: 0718 is flagged and 0717 passes.
    if (PhpPsiUtil.isOfType(expression, PhpElementTypes.NUMBER)) {
      final PsiElement child = expression.getFirstChild();
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.OCTAL_INTEGER)) {
        final String text = expression.getText();
        if (text.indexOf('8') >= 0 || text.indexOf('9') >= 0) {
          createErrorAnnotation(holder, expression, "Invalid octal literal - won't be reported by PHP but will work incorrectly");
        }
      }
    }
  }

  /**
   * Reports empty brackets, such as $a[], in a reading context. First the index must be missing or
   * of zero length. Then the method returns early for every context where empty brackets act as a
   * write target, and only the remaining contexts get the error.
   */
  @Override
  public void visitPhpArrayAccessExpression(final ArrayAccessExpression expression) {
    PsiElement index = expression.getIndex();
    // The check is skipped when getIndex and getValue return the same element. Otherwise a null
    // index and a zero-length index are treated alike.
    if (index != expression.getValue() && (index == null || index.getTextLength() == 0)) {
      PsiElement parent = expression.getParent();
      // Nested array access, list-style multi-assignment targets, arguments in a parameter list
      // and field-reference parents are all accepted without further checks.
      if (parent instanceof ArrayAccessExpression || parent instanceof MultiassignmentExpression || parent instanceof ParameterList ||
          parent instanceof FieldReference) {
        return;
      }
      if (parent instanceof AssignmentExpression) {
        AssignmentExpression assignmentExpression = ((AssignmentExpression)parent);
        // Being the left side of an assignment is the ordinary write case, as in $a[] = 1.
        if (assignmentExpression.getVariable() == expression) {
          return;
        }
        // Covers an assignment that has this expression as its value and is itself the target of
        // an outer assignment.
        if (assignmentExpression.getValue() == expression) {
          PsiElement parentOfParent = parent.getParent();
          if (parentOfParent instanceof AssignmentExpression) {
            if (((AssignmentExpression)parentOfParent).getVariable() == parent) {
              return;
            }
          }
        }
        // An assignment by reference is also accepted, as decided by
        // PhpWorkaroundUtil.isAssignByReference.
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
    // Only clone expressions are checked. The operand's type is made global before it is
    // inspected, and the check is skipped when that type is undefined or has unknown parts, so
    // incomplete inference never produces this error.
    if (node != null && node.getElementType() == PhpElementTypes.CLONE_EXPRESSION) {
      PhpPsiElement value = expr.getValue();
      if (value instanceof PhpTypedElement) {
        final PhpType phpType = ((PhpTypedElement)value).getType().global(expr.getProject());
        if (!phpType.isUndefined() && !phpType.hasUnknown()) {
          if (!methodCloneCanBeCalled(expr, phpType)) {
            createErrorAnnotation(holder, value, "Call to method __clone from invalid context");
          }
        }
      }
    }
  }

  /**
   * Returns true as soon as any type in the union allows the clone. Allowed cases are null, mixed
   * or callable types; an FQN with no indexed class; a class with no __clone or a public one; a
   * caller class equal to the type; or a protected __clone where PhpType.findSuper(type, caller,
   * index) holds. Primitive types other than object are skipped. Example: \int|\Foo, where Foo has
   * a private __clone and the caller is outside Foo, skips int, rejects Foo and returns false. An
   * empty type set also returns false.
   */
  private static boolean methodCloneCanBeCalled(final UnaryExpression expr, final PhpType phpType) {
    for (String type : phpType.getTypes()) {
      if (PhpType.isNull(type) || PhpType.isMixedType(type) || PhpType.isCallableType(type)) {
        return true;
      }
      if (PhpType.isPrimitiveType(type) && !PhpType.isObject(StringUtil.toLowerCase(type))) {
        continue; // primitive types have no method clone()
      }
      final Collection<PhpClass> classes = PhpIndex.getInstance(expr.getProject()).getClassesByFQN(type);
      // An FQN that the index cannot resolve cannot be checked, so it counts as allowed rather
      // than being reported.
      if (classes.isEmpty()) return true;
      for (PhpClass clazz : classes) {
        final Method clone = clazz.findMethodByName("__clone");
        final PhpModifier.Access access = clone == null ? null : clone.getAccess();
        if (clone == null || access == PhpModifier.Access.PUBLIC) {
          return true;
        }
        // The caller is the nearest enclosing class. Outside any class, caller is null and only
        // the no-__clone and public cases allow the clone.
        final PsiElement callerClass = PhpPsiUtil.getParentByCondition(expr, false, PhpClass.INSTANCEOF);
        final String caller = callerClass == null ? null : ((PhpClass)callerClass).getFQN();
        if (caller != null && (PhpLangUtil.equalsClassNames(caller, type) || access == PhpModifier.Access.PROTECTED &&
                                                                             PhpType.findSuper(type, caller, PhpIndex
                                                                               .getInstance(expr.getProject())))) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void visitPhpBinaryExpression(BinaryExpression expression) {
    // Three instanceof checks. A right operand that directly contains a parameter list is treated
    // as a call and rejected. A right operand that is a class reference gets CLASS colouring. A
    // literal on the left side is rejected.
    if (expression.getOperationType() == PhpTokenTypes.kwINSTANCEOF) {
      PsiElement rightOperand = expression.getRightOperand();
      if (rightOperand != null) {
        if (isFunction(rightOperand)) {
          createErrorAnnotation(holder, rightOperand, "Function call is not allowed here");
        }
        else if (PhpPsiUtil.isOfType(rightOperand, PhpElementTypes.CLASS_REFERENCE)) {
          highlightInfo(rightOperand.getNode(), PhpHighlightingData.CLASS);
        }
      }
      PsiElement leftOperand = expression.getLeftOperand();
      if (isConstant(leftOperand)) {
        createErrorAnnotation(holder, leftOperand, "Instanceof expects an object instance, constant given");
      }
    }
  }

  /**
   * Only the null, true and false constants count here. Other named constants pass because their
   * value is not literal. String literals and number literals also count as constants.
   */
  private static boolean isConstant(@Nullable PsiElement element) {
    if (element instanceof ConstantReference) {
      ConstantReference reference = (ConstantReference)element;
      return PhpLangUtil.isNull((reference)) || PhpLangUtil.isTrue(reference) || PhpLangUtil.isFalse(reference);
    }
    return element instanceof StringLiteralExpression || PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER);
  }

  /**
   * Looks only at direct children. The operand counts as a call when one of them is a parameter
   * list, as in the right side of $x instanceof foo().
   */
  private static boolean isFunction(@NotNull PsiElement operand) {
    for (PsiElement child : operand.getChildren()) {
      if (PhpPsiUtil.isOfType(child, PhpElementTypes.PARAMETER_LIST)) return true;
    }
    return false;
  }

  @Override
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    // Compound assignments reuse the plain assignment check, so $this .= $x is reported in the
    // same way as $this = $x.
    visitPhpAssignmentExpression(expression);
  }

  @Override
  public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
    // A null list means nothing to check. Only targets that are plain Variable elements are
    // compared with "this"; nested targets such as array accesses are not.
    final List<PhpPsiElement> variables = multiassignmentExpression.getVariables();
    if (variables != null) {
      for (PhpPsiElement expression : variables) {
        if (expression instanceof Variable) {
          final Variable variable = (Variable)expression;
          if (PhpLangUtil.equalsVariableNames("this", variable.getName())) {
            createErrorAnnotation(holder, variable, PhpBundle.message("this.reassignment.is.not.allowed"));
          }
        }
      }
    }
  }

  @Override
  public void visitPhpVariable(Variable variable) {
    // A variable variable such as $$name, outside a string, gets VAR_VAR colouring. It is
    // recognised when its name cannot be read statically and its first PSI child is itself a
    // Variable. Otherwise, inside a function, a variable whose name matches one of that function's
    // parameters gets PARAMETER colouring.
    if (!(variable.getParent() instanceof StringLiteralExpression)
        && !variable.canReadName() && variable.getFirstPsiChild() instanceof Variable) {
      holder.createInfoAnnotation(variable, PhpBundle.message("annotation.variable.variable"))
        .setTextAttributes(PhpHighlightingData.VAR_VAR);
    }
    else {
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
    // This check is independent of the colouring above: $this is reported when the nearest
    // enclosing Method is static.
    if (PhpLangUtil.equalsVariableNames("this", variable.getName())) {
      Method method = PsiTreeUtil.getParentOfType(variable, Method.class);
      if (method != null && method.isStatic()) {
        createErrorAnnotation(holder, variable.getNameNode(), "$this is not accessible in static context");
      }
    }
  }

  @Override
  public void visitPhpFunctionCall(FunctionReference reference) {
    // The superclass visit runs first. Calls with no static name, such as $f(), are checked for a
    // callable callee. Named calls are coloured instead.
    super.visitPhpFunctionCall(reference);
    if (StringUtil.isEmpty(reference.getName())) {
      final PhpPsiElement name = reference.getFirstPsiChild();
      if (name instanceof Variable) {
        // Unknown parts are filtered out of the variable's global type. The error is raised only
        // when known types remain and none of them is \string or \callable. Those two are accepted
        // without a class lookup.
        final PhpType type = ((Variable)name).getType().global(name.getProject());
        final Set<String> types = type.filterUnknown().getTypes();
        if (!types.isEmpty() && !types.contains("\\string") && !types.contains("\\callable")) {
          final Collection<PhpClass> candidates = new THashSet<PhpClass>();
          for (String s : types) {
            candidates.addAll(PhpIndex.getInstance(reference.getProject()).getAnyByFQN(s));
          }
          // Any candidate class whose __invoke is declared in a class for which
          // PhpLangUtil.isObject is false makes the call valid. Finding the method only through
          // such an object class does not count.
          for (PhpClass phpClass : candidates) {
            Method invoke = phpClass.findMethodByName("__invoke");
            if (invoke != null) {
              final PhpClass containingClass = invoke.getContainingClass();
              if (containingClass != null && !PhpLangUtil.isObject(containingClass)) {
                return;
              }
            }
          }
          createErrorAnnotation(holder, name, "Function name must be callable -  a string, Closure or class implementing __invoke, currently " +
                                              type.toStringResolved());
        }
      }
    }
    else {
      final ASTNode nameNode = reference.getNameNode();
      // Names in the predefined set keep their default colouring. Every other named call is
      // coloured as a user function call.
      if (nameNode != null && !isPredefined(nameNode.getText())) {
        highlightInfo(nameNode, PhpHighlightingData.FUNCTION_CALL);
      }
    }

    // Runs for both named and dynamic calls. visitPhpMethodReference also uses this check for
    // method calls.
    checkCallParamList(reference);
  }

  /**
   * lastUnpacked starts at Integer.MAX_VALUE, so nothing is reported before the first ...$x
   * argument. Each unpacked argument updates the index before the comparison. Example: f($a,
   * ...$b, $c) sets 1 at i=1, then at i=2 1<2 flags $c. Example: f(...$a, ...$b) sets 1 at i=1
   * before comparing 1<1, so repeated unpacking passes.
   */
  private void checkCallParamList(FunctionReference reference) {
    final PsiElement[] callParams = reference.getParameters();
    int lastUnpacked = Integer.MAX_VALUE;
    for (int i = 0; i < callParams.length; i++) {
      if (PhpPsiUtil.isOfType(callParams[i].getPrevSibling(), PhpTokenTypes.opVARIADIC)) {
        lastUnpacked = i;
      }
      if (lastUnpacked < i) {
        createErrorAnnotation(holder, callParams[i], "Cannot use positional argument after argument unpacking");
      }
    }
  }

  @Override
  public void visitPhpClassConstantReference(ClassConstantReference reference) {
    // The constant name gets CONSTANT colouring, and then the same visibility check as for field
    // and method references runs.
    final ASTNode constantNameNode = reference.getNameNode();
    highlightInfo(constantNameNode, PhpHighlightingData.CONSTANT);
    checkAccessModifiers(reference);
  }

  @Override
  public void visitPhpFieldReference(FieldReference reference) {
    // The visibility and static-access checks run before colouring. A field resolved to a doc
    // element, such as an @property tag, is coloured as magic access. Other fields are coloured
    // static or instance by the reference type.
    checkAccessModifiers(reference);
    checkStaticReferenceAccess(reference);

    final PsiElement target = reference.resolve();
    if (target instanceof PhpDocPsiElement) {
      highlightInfo(reference.getNameNode(), PhpHighlightingData.MAGIC_MEMBER_ACCESS);
    }
    else {
      highlightInfo(reference.getNameNode(),
                    reference.getReferenceType().isStatic() ? PhpHighlightingData.STATIC_FIELD : PhpHighlightingData.INSTANCE_FIELD);
    }
    // For doc-declared properties, the name of the enclosing doc tag decides whether read or write
    // access is restricted.
    if (target instanceof PhpDocProperty) {
      PsiElement parent = reference.getParent();
      final CharSequence nameCS = ((PhpDocTag)target.getParent()).getNameCS();
      if (nameCS.equals("@property-read")) {
        // A read-only property is flagged when it is written: as the base of an assigned array
        // element ($o->p[] = 1), as the direct target of an assignment, or as the operand of a
        // postfix operator in tsUNARY_POSTFIX_OPS. Access through $this is exempt.
        if (parent instanceof ArrayAccessExpression && parent.getParent() instanceof AssignmentExpression &&
            ((AssignmentExpression)parent.getParent()).getVariable() == reference.getParent() ||
            parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getVariable() == reference ||
            parent instanceof UnaryExpression && PhpTokenTypes.tsUNARY_POSTFIX_OPS.contains(PsiUtilCore.getElementType(((UnaryExpression)parent).getOperation()))) {
          if (isFieldAccessLocal(reference)) return;
          createErrorAnnotation(holder, reference, "@property-read");
        }
      }
      else if (nameCS.equals("@property-write")) {
        // A write-only property is flagged everywhere except as the direct target of a plain
        // assignment. SelfAssignmentExpression is an AssignmentExpression, so it is excluded
        // explicitly: $o->p .= 'x' also reads the value and is flagged. Access through $this is
        // exempt.
        if (!(parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getVariable() == reference) ||
            parent instanceof SelfAssignmentExpression) {
          if (isFieldAccessLocal(reference)) return;
          createErrorAnnotation(holder, reference, "@property-write");
        }
      }
    }
  }

  /**
   * Access counts as local only when the class reference is a Variable whose name is exactly
   * "this". The comparison is case-sensitive, and self:: or any other expression is not local.
   */
  private static boolean isFieldAccessLocal(FieldReference reference) {
    final PhpExpression classReference = reference.getClassReference();
    if (classReference instanceof Variable && "this".equals(((Variable)classReference).getNameCS())) return true;
    return false;
  }

  @Override
  public void visitPhpMethodReference(MethodReference reference) {
    // A direct __clone call through any class reference other than parent is reported, and the
    // method returns without the remaining checks. parent::__clone() passes on to the normal
    // checks. A missing name node ends the method silently.
    highlightInfo(reference.getNameNode(),
                  reference.isStatic() ? PhpHighlightingData.STATIC_METHOD_CALL : PhpHighlightingData.INSTANCE_METHOD_CALL);
    if (PhpLangUtil.equalsFunctionNames("__clone", reference.getNameCS())) {
      PhpExpression classReference = reference.getClassReference();
      if (classReference != null && !PhpLangUtil.equalsClassNames("parent", classReference.getName())) {
        ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) return;
        createErrorAnnotation(holder, nameNode, "An object's __clone() method cannot be called directly");
        return;
      }
    }
    checkAccessModifiers(reference);
    checkStaticReferenceAccess(reference);
    checkCallParamList(reference);
  }

  /**
   * Applies when this member reference is nested directly inside a member reference whose access
   * is static. The outer reference is the one flagged.
   */
  private void checkStaticReferenceAccess(MemberReference reference) {
    final PsiElement parent = reference.getParent();
    if (parent instanceof MemberReference && ((MemberReference) parent).getReferenceType().isStatic()) {
      createErrorAnnotation(holder, parent, "Incorrect access to static class member");
    }
  }

  /**
   * Reports visibility violations on the member name. current is the nearest enclosing class, and
   * the member must resolve to a PhpClassMember. A violation becomes a warning when a magic
   * accessor could handle the access, and an error otherwise. References with no name node or no
   * class reference are ignored.
   */
  private void checkAccessModifiers(MemberReference reference) {
    PhpClass current = PsiTreeUtil.getParentOfType(reference, PhpClass.class);

    final ASTNode nameNode = reference.getNameNode();
    if (nameNode == null) return;
    final PhpExpression classReference = reference.getClassReference();
    if (classReference == null) {
      return;
    }

    final PsiElement element = reference.resolve();
    // Doc-declared members are coloured as magic access here too, and they stop at the
    // PhpClassMember test below.
    if (element instanceof PhpDocPsiElement) {
      highlightInfo(reference.getNameNode(), PhpHighlightingData.MAGIC_MEMBER_ACCESS);
    }
    if (!(element instanceof PhpClassMember)) return;

    final PhpClass declaringClass = ((PhpClassMember)element).getContainingClass();
    PhpModifier.Access access = ((PhpElementWithModifier)element).getModifier().getAccess();

    boolean highlight = false;
    // Cannot access
    if (current == null) {
      // Outside any class, only public members are allowed. The exception is a $this whose first
      // declaration is a doc variable with a type, such as @var Foo $this: its resolved class
      // becomes current, so the class checks below apply instead.
      highlight = access != PhpModifier.Access.PUBLIC;
      if (highlight) {
        PhpNamedElement thisVariable = ContainerUtil
          .getFirstItem(VariableImpl.collectDeclarations(reference, false, "this"));
        if (thisVariable instanceof PhpDocVariable) {
          PhpDocType typeRef = PhpPsiUtil.getChildByCondition(thisVariable.getParent(), PhpDocType.INSTANCEOF);
          if (typeRef != null) {
            highlight = false;
            // If the doc type does not resolve, current is null and highlight stays false, so
            // nothing is reported.
            current = (PhpClass)typeRef.resolve();
          }
        }
      }
    }
    // Access from within the declaring class itself is never flagged.
    if ((current != null && declaringClass != null) && current != declaringClass) {
      // Private members are allowed from another class only when
      // PhpClassHierarchyUtils.isMyTrait(current, declaringClass, null) holds. Protected members
      // declared in a trait are never flagged here.
      if (access == PhpModifier.Access.PRIVATE &&
          !PhpClassHierarchyUtils.isMyTrait(current, declaringClass, null)) {
        highlight = true;
      }
      else if (access == PhpModifier.Access.PROTECTED && !declaringClass.isTrait()) {
        // Protected access is first allowed when isSuperClass(declaringClass, current, true)
        // holds. Failing that, it is allowed when any super class or interface of current passes
        // isSuperClass against declaringClass.
        highlight = !PhpClassHierarchyUtils.isSuperClass(declaringClass, current, true);
        if (highlight) {
          // A one-element array lets the anonymous processor report its result, because it cannot
          // assign a captured local variable.
          final boolean[] commonSuper = new boolean[]{false};
          // processes all super classes including interfaces, skipping the fake global ___PHPSTORM_HELPERS\object
          PhpClassHierarchyUtils.processSuperClasses(current, true, true, new Processor<PhpClass>() {
            @Override
            public boolean process(PhpClass aClass) {
              // The global helper object class is skipped by returning true, which moves on to the
              // next super class. Returning !commonSuper[0] stops at the first match.
              if (PhpLangUtil.equalsClassNames("\\___PHPSTORM_HELPERS\\object", aClass.getFQN())) return true;
              commonSuper[0] = PhpClassHierarchyUtils.isSuperClass(aClass, declaringClass, true);
              return !commonSuper[0];
            }
          });
          highlight = !commonSuper[0];
        }
      }
    }

    if (highlight) {
      // The accessor is chosen by the kind of access. Methods use __callStatic for static calls
      // and __call otherwise. Fields use __set when written and __get when read. Class constants
      // get null. Example: assigning a private field of another class looks for __set.
      String magicName = reference instanceof MethodReference ? (
        reference.isStatic() ? "__callStatic" : "__call"
      ) : (reference instanceof FieldReference ? (
        ((FieldReference)reference).isWriteAccess() ? "__set" : "__get"
      ) : null );

      // First the declaring class is checked for the magic method.
      boolean hasMagic = declaringClass != null && PhpCodeInsightUtil.hasMagicMethod(declaringClass.getType(),
                                                                                     PhpIndex.getInstance(element.getProject()),
                                                                                     magicName);

      // Then current is checked, but only when the member is reached through $this or through
      // current's own name. The guard skips this when the reference sits inside current's method
      // of that same magic name, such as a private access inside __get.
      if (!hasMagic && current != null) {
        String classReferenceName = classReference.getName();
        if (PhpLangUtil.isThisReference(classReferenceName) ||
            PhpLangUtil.equalsClassNames(classReferenceName, current.getNameCS())) {
          Method currentMethod = PsiTreeUtil.getParentOfType(reference, Method.class);
          hasMagic = (currentMethod == null || !PhpLangUtil.equalsMethodNames(magicName, currentMethod.getNameCS())) && PhpCodeInsightUtil
            .hasMagicMethod(current.getType(), PhpIndex.getInstance(element.getProject()), magicName);
        }
      }

      if (hasMagic) {
        holder.createWarningAnnotation(nameNode, "Member has " + access + " access, but class has magic method " + magicName);
      }
      else {
        createErrorAnnotation(holder, nameNode, "Member has " + access + " access");
      }
    }
  }

  @Override
  public void visitPhpFile(PhpFile file) {
    // Both walkers cover the whole file. Each one builds its sets from scratch, so duplicates are
    // detected only within this file.
    file.accept(new PhpDeclarationDuplicateCheckerVisitor());
    file.accept(new PhpLabelDuplicateCheckerVisitor(file));

    // Only the file's first top-level GroupStatement is examined, first for consistent namespace
    // syntax and then for content before the first namespace.
    GroupStatement groupStatement = (GroupStatement)PhpPsiUtil.getChildByCondition(file, GroupStatement.INSTANCEOF);
    checkNamespaceSyntax(groupStatement);
    if (groupStatement != null) {
      final PhpNamespace namespace = (PhpNamespace)PhpPsiUtil.getChildByCondition(groupStatement, PhpNamespace.INSTANCEOF);
      if (namespace != null) {
        final PsiElement parent = namespace.getParent();
        // The first HTML child of the namespace's parent is reported unless its text starts with
        // "#!", so a leading shebang line is allowed.
        final ASTNode html = parent.getNode().findChildByType(PhpElementTypes.HTML);
        if (html != null && !html.getText().startsWith("#!")) {
          createErrorAnnotation(holder, html, "No content allowed before namespace declaration");
        }
      }
    }
  }

  /**
   * The first namespace fixes the expected style, with null meaning none has been seen yet. Every
   * later namespace with a different style is flagged on its first token. Example: braced,
   * unbraced, braced flags only the second one.
   */
  private void checkNamespaceSyntax(GroupStatement groupStatement) {
    if (groupStatement != null) {
      Boolean isBraced = null;

      for (final PsiElement child : groupStatement.getChildren()) {
        if (child instanceof PhpNamespace) {
          final PhpNamespace namespace = (PhpNamespace)child;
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
    final String referenceText = classReference.getText();
    // self, parent and static are matched case-insensitively and coloured as keywords.
    if ("self".equalsIgnoreCase(referenceText) || "parent".equalsIgnoreCase(referenceText) || "static".equalsIgnoreCase(referenceText)) {
      highlightInfo(classReference.getNode(), PhpHighlightingData.KEYWORD);
    }
    else {
      final PsiElement parent = classReference.getParent();
      IElementType parentType = PsiUtilCore.getElementType(parent);
      // Other class names get CLASS colouring here only when they are the class part of a method,
      // field or class constant reference.
      if (parentType == PhpElementTypes.METHOD_REFERENCE || parentType == PhpElementTypes.FIELD_REFERENCE ||
          parentType == PhpElementTypes.CLASS_CONSTANT_REFERENCE) {
        highlightInfo(classReference.getNameNode(), PhpHighlightingData.CLASS);
      }
    }

    // static:: is rejected anywhere inside a parameter default value, a class constant declaration
    // or a class field declaration.
    if ("static".equalsIgnoreCase(referenceText)) {
      final PsiElement element = PhpPsiUtil.getParentByCondition(classReference, new Condition<PsiElement>() {
        @Override
        public boolean value(PsiElement element) {
          return PhpPsiUtil.isOfType(element, PhpElementTypes.PARAMETER_DEFAULT_VALUE) ||
                 PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_CONSTANTS) ||
                 PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_FIELDS);
        }
      });
      if (element != null) {
        createErrorAnnotation(holder, classReference.getNode(), "static:: is not allowed in compile-time constants");
      }
    }
  }

  @Override
  public void visitPhpUse(PhpUse expression) {
    // Reports a use statement nested in any function, then checks absolute names and trait
    // imports.
    PsiElement containingFunction = PhpPsiUtil.getParentByCondition(expression, Function.INSTANCEOF);
    if (containingFunction != null) {
      createErrorAnnotation(holder, expression.getNode(), "Use not allowed inside a function");
    }

    PhpClass containingClass = (PhpClass)PhpPsiUtil.getParentByCondition(expression, PhpClass.INSTANCEOF);

    PhpReference reference = expression.getTargetReference();
    if (reference != null) {
      // A name that starts with a backslash is rejected only inside a braced, grouped use list
      // found by USE_BRACES_CONDITION.
      if (reference.getImmediateNamespaceName().startsWith("\\") &&
          PhpPsiUtil.getParentByCondition(expression, true, PhpUseImpl.USE_BRACES_CONDITION, PhpUseList.INSTANCEOF) != null) {
        createErrorAnnotation(holder, reference, "Absolute reference is not allowed");
      }

      PsiElement resolvedElement = reference.resolve();

      // check trait
      if (resolvedElement instanceof PhpClass) {
        PhpClass resolvedClass = (PhpClass)resolvedElement;
        boolean isTrait = resolvedClass.isTrait();
        if (expression.isTraitImport() && containingClass != null) {
          if (!isTrait) {
            createErrorAnnotation(holder, expression.getNode(), "Trait expected, class found");
          }

          if (containingClass.isInterface()) {
            createErrorAnnotation(holder, expression.getNode(), "Cannot use traits inside of interfaces");
          }
        }
      }
    }
  }

  @Override
  public void visitPhpConstantReference(ConstantReference constant) {
    // Built-in constants are coloured as keywords on the whole element, with a null description
    // even in test mode. Other constants colour only their name node, through highlightInfo.
    if (PhpLangUtil.isBuiltInConstant(constant)) {
      holder.createInfoAnnotation(constant, null).setTextAttributes(PhpHighlightingData.KEYWORD);
    }
    else {
      highlightInfo(constant.getNameNode(), PhpHighlightingData.CONSTANT);
    }
  }

  @Override
  public void visitPhpClass(final PhpClass clazz) {
    final ASTNode nameNode = clazz.getNameNode();
    highlightInfo(nameNode, clazz.isInterface() ? PhpHighlightingData.INTERFACE : PhpHighlightingData.CLASS);

    // The true flag presumably starts the search above clazz itself. Any enclosing class makes
    // this declaration nested.
    if (PhpPsiUtil.getParentByCondition(clazz, true, PhpClass.INSTANCEOF) != null) {
      createErrorAnnotation(holder, nameNode, "Class declarations may not be nested");
    }

    final String className = clazz.getName();
    if (PhpLangUtil.isPhpReservedClassName(className)) {
      createErrorAnnotation(holder, nameNode, PhpBundle.message("annotator.reserved.class.name", className));
    }

    final PhpClass superClass = clazz.getSuperClass();
    if (superClass != null && superClass.isFinal()) {
      createErrorAnnotation(holder, nameNode, "Class may not inherit from final class");
    }
    List<ClassReference> referenceElements;
    final ExtendsList extendsList = clazz.getExtendsList();
    // A null list means no references were parsed. The empty-list checks below rely on a null list
    // appearing together with a present keyword.
    referenceElements = extendsList.getReferenceElements();
    if (referenceElements != null) {
      for (ClassReference it : referenceElements) {
        if (PhpLangUtil.equalsClassNames(clazz.getFQN(), it.getFQN())) {
          createErrorAnnotation(holder, extendsList, "Class should not extend itself");
        }
        final PsiElement element = it.resolve();
        // Extending a trait is an error only for non-traits. A trait that extends anything is
        // reported separately below.
        if (element instanceof PhpClass && ((PhpClass)element).isTrait() && !clazz.isTrait()) {
          createErrorAnnotation(holder, extendsList, "Class cannot extend from trait");
        }
      }
    }
    // Interfaces must extend interfaces and classes must extend classes, so the expectation is the
    // declaring type's own interface flag.
    checkClassRefsOfAppropriateType(clazz.isInterface(), referenceElements);

    if (clazz.isTrait() && referenceElements != null) {
      createErrorAnnotation(holder, extendsList, "A trait cannot extend a class");
    }

    if (extendsList.getFirstChild() != null && referenceElements == null) {
      createErrorAnnotation(holder, extendsList, "Empty extends list");
    }

    final ImplementsList implementsList = clazz.getImplementsList();
    referenceElements = implementsList.getReferenceElements();
    if (referenceElements != null) {
      for (ClassReference it : referenceElements) {
        if (PhpLangUtil.equalsClassNames(clazz.getFQN(), it.getFQN())) {
          createErrorAnnotation(holder, implementsList, "Class should not implement itself");
        }
      }
    }
    // Implements lists always expect interfaces.
    checkClassRefsOfAppropriateType(true, referenceElements);

    if (clazz.isTrait() && referenceElements != null) {
      createErrorAnnotation(holder, implementsList, "A trait cannot implement an interface");
    }

    if (implementsList.getFirstChild() != null && referenceElements == null) {
      createErrorAnnotation(holder, implementsList, "Empty implements list");
    }

    // Method names are lowercased before the lookup, because PHP method names are
    // case-insensitive. foo() followed by FOO() flags the second. Empty names are ignored.
    PhpClassHierarchyUtils.processMethods(clazz, clazz, new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
      final Set<String> methodNames = new THashSet<String>();

      @Override
      public boolean process(Method method, PhpClass subClass, PhpClass baseClass) {
        final String name = method.getName().toLowerCase();
        if (!StringUtil.isEmpty(name)) {
          if (methodNames.contains(name)) {
            final ASTNode nameNode = method.getNameNode();
            createErrorAnnotation(holder, nameNode, "Method with same name already defined in this class");
          }
          methodNames.add(name);
        }
        return true;
      }
    }, true);

    // Names are compared case-sensitively, in three separate sets for constants, doc-comment
    // properties and real fields. A constant A and a field $A therefore do not clash, and neither
    // do an @property and a real field.
    PhpClassHierarchyUtils.processFields(clazz, clazz, new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
      final Set<String> propNames = new THashSet<String>();
      final Set<String> fieldNames = new THashSet<String>();
      final Set<String> constantNames = new THashSet<String>();

      @Override
      public boolean process(Field field, PhpClass subClass, PhpClass baseClass) {
        Set<String> names = field.isConstant() ? constantNames : 
                            (PhpPsiUtil.getParentByCondition(field, true, PhpDocComment.INSTANCEOF) != null ? propNames : fieldNames);
        final String name = field.getName();
        if (!StringUtil.isEmpty(name)) {
          if (names.contains(name)) {
            final ASTNode nameNode = field.getNameNode();
            createErrorAnnotation(holder, nameNode, (field.isConstant() ? "Constant" : "Field") + " with same name already defined in this class");
          }
          names.add(name);
        }

        // interface
        if (subClass.isInterface() && !(field instanceof PhpDocProperty) && !field.isConstant()) {
          createErrorAnnotation(holder, field, "Interfaces may not include member variables");
        }

        return true;
      }
    }, true);

    // Compares same-named fields along the hierarchy. The first occurrence records the access
    // level, the field and its static or non-static kind. Later occurrences are checked against
    // those records, and errors go on the first occurrence's name node.
    PhpClassHierarchyUtils.processFields(clazz, clazz, new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
      final Set<String> classConstants = new THashSet<String>();
      final Set<String> myStaticSet = new THashSet<String>();
      final Set<String> myNonStaticSet = new THashSet<String>();
      final Map<String, PhpModifier.Access> myAccessMap = new THashMap<String, PhpModifier.Access>();
      final Map<String, Field> myFieldMap = new THashMap<String, Field>();

      @Override
      public boolean process(Field field, PhpClass subClass, PhpClass baseClass) {
        // A doc property returns false, while fake renamable elements and fields from other files
        // are skipped with true.
        if (field instanceof PhpDocProperty) return false;
        if (field instanceof PhpClassImpl.MyRenamableFakePsiElement) return true;

        if (clazz.getContainingFile() != field.getContainingFile()) {
          return true;
        }

        final String fieldName = field.getName();
        final PhpModifier modifier = field.getModifier();
        final PhpModifier.Access superAccess = modifier.getAccess();

        final Field existingField = myFieldMap.get(fieldName);
        ASTNode nameNode = null;
        if (existingField != null) {
          nameNode = existingField.getNameNode();
        }

        if (field.isConstant()) {
          if (classConstants.contains(fieldName)) {
            // A repeated constant name is an error only when the visited class or the reported
            // subClass is an interface.
            if (clazz.isInterface() || subClass.isInterface()) {
              createErrorAnnotation(holder, nameNode,
                                           "Cannot inherit previously-inherited or override constant " + fieldName + " from interface " + subClass.getName());
            }
          }
          else {
            classConstants.add(fieldName);
            myFieldMap.put(fieldName, field);
          }
        }
        else {
          if (myAccessMap.containsKey(fieldName)) {
            final PhpModifier.Access childAccess = myAccessMap.get(fieldName);
            // When a later same-named field's access isWeakerThan the recorded one, an
            // access-level error is reported and false is returned.
            if (superAccess.isWeakerThan(childAccess)) {
              createErrorAnnotation(holder, nameNode, "Access level to " + clazz.getName() + "::$" +
                                               fieldName + " must be " + superAccess + " (as in class " + subClass.getName() + ") or weaker");
              return false;
            }
            else if (subClass.isTrait() && !baseClass.isTrait()) {
              final PsiElement value = field.getDefaultValue();
              final String thisSignature = field.getModifier().getAccess() + (value != null ? value.getText() : "");
              final PsiElement existingValue = existingField != null ? existingField.getDefaultValue() : null;
              final String existingSignature = existingField != null ? existingField.getModifier().getAccess() + 
                                                                        (existingValue != null ? existingValue.getText() : "") : null;
              if (!thisSignature.equals(existingSignature)) {
                createErrorAnnotation(holder, nameNode, baseClass.getName() + " and " +
                                                        subClass.getName() + " define the same property " + fieldName);
              }
            }
          } 
          else {
            myAccessMap.put(fieldName, superAccess);
            myFieldMap.put(fieldName, field);
          }

          // The first occurrence places the name in the static or non-static set. A later
          // occurrence of the opposite kind is reported and false is returned.
          if (myStaticSet.contains(fieldName)) {
            if (!modifier.isStatic()) {
              createErrorAnnotation(holder, nameNode, "Cannot redeclare non static " + subClass.getName() + "::$" +
                                               fieldName + " as static " + clazz.getName() + "::$" + fieldName);
              return false;
            }
          }
          else if (myNonStaticSet.contains(fieldName)) {
            if (modifier.isStatic()) {
              createErrorAnnotation(holder, nameNode, "Cannot redeclare static " + subClass.getName() + "::$" +
                                               fieldName + " as non static " + clazz.getName() + "::$" + fieldName);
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

  /**
   * Both overloads ignore null, so callers can pass name nodes and other possibly-null elements
   * without checking them first.
   */
  private static void createErrorAnnotation(AnnotationHolder holder, @Nullable ASTNode node, @NotNull String message) {
    if (node != null) {
      holder.createErrorAnnotation(node, message);
    }
  }
  
  private static void createErrorAnnotation(AnnotationHolder holder, @Nullable PsiElement element, @NotNull String message) {
    if (element != null) {
      holder.createErrorAnnotation(element, message);
    }
  }

  @Override
  public void visitPhpFunction(Function function) {
    final ASTNode nameNode = function.getNameNode();

    // The identity comparison with the EMPTY instruction array is how control-flow analysis that
    // gave up is detected. The warning goes on the name, or on the whole function when it has no
    // name.
    if (function.getControlFlow().getInstructions() == PhpControlFlowImpl.EMPTY) {
      holder.createWarningAnnotation(nameNode != null ? nameNode.getPsi() : function, "Control flow is too big to analyse");
    }

    // Closures get only the control-flow warning.
    if (function.isClosure()) {
      return;
    }

    // `static` before function
    final PsiElement firstChild = function.getFirstChild();
    // A leading static keyword marks an anonymous function, so on a named function it is reported.
    if (PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.kwSTATIC)) {
      createErrorAnnotation(holder, firstChild, "Anonymous function expected");
    }

    // name
    highlightInfo(nameNode, PhpHighlightingData.FUNCTION);
    // closure
    PsiElement parent = function.getParent();
    // A function with a name whose parent is a CLOSURE expression is reported on that name.
    if ((parent instanceof PhpExpression && PhpPsiUtil.isOfType(parent, PhpElementTypes.CLOSURE)) && nameNode != null) {
      createErrorAnnotation(holder, nameNode, "Anonymous function expected");
    }
  }

  @Override
  public void visitPhpMethod(Method method) {
    // The body is detected by the presence of a GroupStatement child.
    boolean hasBody = PsiTreeUtil.getChildOfType(method, GroupStatement.class) != null;
    boolean isAbstract = method.isAbstract();

    final ASTNode nameNode = method.getNameNode();
    
    if (method.getControlFlow().getInstructions() == PhpControlFlowImpl.EMPTY) {
      holder.createWarningAnnotation(nameNode != null ? nameNode.getPsi() : method, "Control flow is too big to analyse");
    }

    // name highlighting
    highlightInfo(nameNode, PhpHighlightingData.FUNCTION);

    // body
    if (((!isAbstract && !hasBody) || (isAbstract && hasBody)) && nameNode != null) {
      final PhpClass clazz = method.getContainingClass();
      if (clazz != null && clazz.isInterface() && hasBody) {
        createErrorAnnotation(holder, nameNode, "Interface method can't have body");
      } else {
        createErrorAnnotation(holder, nameNode, "Method should either have body or be abstract");
      }
    }
    final PsiElement last = method.getLastChild();
    // A non-abstract method whose last child is a ";" token is reported on that token.
    if (!method.isAbstract() && last != null && ";".equals(last.getText())) {
      createErrorAnnotation(holder, last, "Method should not be finished with ';'");
    }

    // modifiers
    checkMemberModifiers(method, holder);

    // magic methods
    if (nameNode != null && method.getReturnType() != null) {
      CharSequence name = method.getNameCS();
      if (PhpLangUtil.equalsMethodNames("__construct", name) || PhpLangUtil.equalsMethodNames("__destruct", name) || PhpLangUtil.equalsMethodNames("__clone", name)) {
        createErrorAnnotation(holder, method.getReturnType(), "Return type declaration is not allowed");
      }
    }
  }

  @Override
  public void visitPhpField(Field field) {
    final PhpClass aClass = field.getContainingClass();
    // A field is expected to belong to a class. The assertion fails otherwise, when assertions are
    // enabled.
    assert aClass != null;

    final ASTNode nameNode = field.getNameNode();
    if (field.isConstant()) {
      if (aClass.isTrait()) {
        createErrorAnnotation(holder, field, "Traits cannot have constants");
      }
      // The name token is checked for the class keyword, not the name text.
      if (PhpTokenTypes.kwCLASS.equals(PsiUtilCore.getElementType(nameNode))) {
        createErrorAnnotation(holder, nameNode,
                              "A class constant must not be called 'class'; it is reserved for class name fetching");
      }
    }
    else {
      // highlight non-const fields
      highlightInfo(nameNode, field.getModifier().isStatic() ? PhpHighlightingData.STATIC_FIELD : PhpHighlightingData.INSTANCE_FIELD);
    }

    final PsiElement defaultValue = field.getDefaultValue();
    if (defaultValue != null) {
      // A constant name gets CONSTANT colouring only when the constant has a value. Its value and
      // a field's default are checked against separate rules in PhpCodeValidationUtil.
      if (field.isConstant()) {
        // highlight consts
        highlightInfo(nameNode, PhpHighlightingData.CONSTANT);
        if (!PhpCodeValidationUtil.isAllowedAsClassConstantValue(defaultValue)) {
          createErrorAnnotation(holder, defaultValue, "expression is not allowed as class constant value");
        }
      }
      else if (!PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(defaultValue)) {
        createErrorAnnotation(holder, defaultValue, "expression is not allowed as field default value");
      }
    }

    // Modifier checks are skipped for interface members.
    if (!aClass.isInterface()) {
      checkMemberModifiers(field, holder);
    }
  }

  @Override
  public void visitPhpConstant(Constant constant) {
    // Only const-keyword constants are checked. Constants created with define() are skipped.
    if (!PhpWorkaroundUtil.isDefine(constant)) {
      final String constantName = constant.getName();
      if (PhpLangUtil.isBuiltInConstant(constantName)) {
        createErrorAnnotation(holder, constant, "Cannot redeclare constant " + constantName);
      }

      highlightInfo(constant.getNameNode(), PhpHighlightingData.CONSTANT);

      final PsiElement value = constant.getValue();
      if (value != null && !PhpCodeValidationUtil.isAllowedAsConstantValue(value)) {
        createErrorAnnotation(holder, value, "expression is not allowed as constant value");
      }

      PhpNamedElement namedElement = (PhpNamedElement)PhpPsiUtil.getParentByCondition(constant, true, PhpNamedElement.INSTANCEOF);
      // && binds tighter than ||. A const is reported inside any named ancestor other than a
      // namespace, or inside any control statement.
      if (namedElement != null && !(namedElement instanceof PhpNamespace) ||
          PhpPsiUtil.getParentByCondition(constant, true, ControlStatement.INSTANCEOF) != null) {
        createErrorAnnotation(holder, constant, "Constants defined using the const keyword must be declared at the top-level scope");
      }
    }
  }

  @Override
  public void visitPhpBreak(@NotNull PhpBreak breakStatement) {
    checkBreakOrContinue(breakStatement, holder);
  }

  @Override
  public void visitPhpContinue(PhpContinue continueStatement) {
    checkBreakOrContinue(continueStatement, holder);
  }

  @Override
  public void visitPhpModifierList(PhpModifierList modifierList) {
    // Field declaration lists get the abstract and final checks. All other modifier lists go to
    // the default visit.
    PsiElement parent = modifierList.getParent();
    ASTNode parentNode = parent.getNode();
    IElementType parentType = parentNode.getElementType();
    if (PhpElementTypes.CLASS_FIELDS == parentType) {
      checkFieldsModifiers(modifierList, holder);
    }
    else {
      super.visitPhpModifierList(modifierList);
    }
  }

  @Override
  public void visitPhpNewExpression(NewExpression expression) {
    final ClassReference classReference = expression.getClassReference();
    final PhpClass containingClass = PsiTreeUtil.getParentOfType(expression, PhpClass.class);
    // new static is skipped. Otherwise the class reference is resolved, and a resolved Method is
    // replaced by its containing class.
    if (classReference != null && !PhpLangUtil.equalsClassNames("static", classReference.getName())) {
      PsiElement resolvedElement = classReference.resolve();
      if (resolvedElement instanceof Method) {
        resolvedElement = ((Method)resolvedElement).getContainingClass();
      }

      if (resolvedElement instanceof PhpClass) {
        PhpClass clazz = (PhpClass)resolvedElement;
        // These checks form an else-if chain, so at most one error is reported: interface, then
        // trait (except new self), then abstract class.
        if (clazz.isInterface()) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.interface", clazz.getName()));
        }
        else if (clazz.isTrait() && !PhpLangUtil.equalsClassNames("self", classReference.getName())) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.trait", clazz.getName()));
        }
        else if (clazz.isAbstract()) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.abstract", clazz.getName()));
        }

        // Visibility is judged against the class that declares the constructor, which may be an
        // ancestor of the instantiated class.
        final Method constructor = clazz.getConstructor();
        if (constructor != null) {
          clazz = constructor.getContainingClass();
          if (clazz != null) {
            final boolean insideClass = containingClass != null && containingClass.equals(clazz);
            // The hierarchy counts in both directions. Example: with B extends A and a protected
            // constructor in A, new B inside A passes.
            final boolean insideClassHierarchy = (containingClass != null) &&
                                                 (PhpClassHierarchyUtils.isSuperClass(clazz, containingClass, false) ||
                                                  PhpClassHierarchyUtils.isSuperClass(containingClass, clazz, false));

            final PhpModifier.Access access = constructor.getAccess();

            // A private constructor is allowed only inside its declaring class. A protected one is
            // also allowed inside a related class.
            if ((!insideClass && access.isPrivate()) ||
                (!insideClassHierarchy && !insideClass && access.isProtected())) {

              final String name = constructor.getContainingClass().getName();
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
    // Only typed arguments are checked, and any type that could be an exception passes.
    if (argument instanceof PhpTypedElement &&
        !isCouldBeDerivedFromException(throwStatement.getProject(), (PhpTypedElement)argument)) {
      createErrorAnnotation(holder, argument, PhpBundle.message("inspection.wrong.exception.type.problem.throw"));
    }
  }

  @Override
  public void visitPhpCatch(Catch phpCatch) {
    ClassReference exceptionType = phpCatch.getExceptionType();
    if (exceptionType != null && !isCouldBeDerivedFromException(phpCatch.getProject(), exceptionType)) {
      // An unsuitable catch type is only a warning, while throw reports an error.
      holder.createWarningAnnotation(exceptionType, PhpBundle.message("inspection.wrong.exception.type.problem.catch"));
    }
  }

  @Override
  public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
    // Walks each embedded part of an interpolated string. Allowed parts are a plain variable, a
    // part starting with a variable, an array access or a string, and a field, method or function
    // reference whose first token is neither "${" nor a variable token. Anything else is reported.
    for (PhpPsiElement psiChild = expression.getFirstPsiChild(); psiChild != null; psiChild = psiChild.getNextPsiSibling()) {
      final ASTNode node = psiChild.getFirstChild().getNode();
      final IElementType type = node.getElementType();
      if (!((psiChild instanceof Variable && psiChild.getFirstPsiChild() == null) ||
            (psiChild.getFirstPsiChild() instanceof Variable) ||
            (psiChild.getFirstPsiChild() instanceof ArrayAccessExpression) ||
            (psiChild.getFirstPsiChild() instanceof StringLiteralExpression) ||
            (!(PhpTokenTypes.DOLLAR_LBRACE.equals(type) || PhpStubElementTypes.VARIABLE.equals(type)) &&
             ((psiChild.getFirstPsiChild() instanceof FieldReference) ||
              (psiChild.getFirstPsiChild() instanceof MethodReference) ||
              (psiChild.getFirstPsiChild() instanceof FunctionReference))))) {
        createErrorAnnotation(holder, psiChild, "Only simple expressions are allowed");
      }
    }
    // Runs only when the heredoc ends with its closing token. The leaf at the end offset, or the
    // leaf one character later, must start with a newline. Example: EOT; followed by a newline
    // passes through the second leaf, while EOT; $x fails.
    if (expression.isHeredoc() && PhpPsiUtil.isOfType(expression.getLastChild(), PhpTokenTypes.HEREDOC_END)) {
      final int offset = expression.getTextOffset() + expression.getTextLength();
      final FileASTNode node = expression.getContainingFile().getNode();
      ASTNode at = node.findLeafElementAt(offset);
      if (at == null || at.getChars().charAt(0) != '\n'){
        at = node.findLeafElementAt(offset + 1);
        if (at == null || at.getChars().charAt(0) != '\n') {
          createErrorAnnotation(holder, expression.getLastChild(), "Newline expected immediately after HEREDOC_END");
        }
      }
    }
    // The superclass visit runs after these checks.
    super.visitPhpStringLiteralExpression(expression);
  }

  @Override
  public void visitPhpGotoLabel(PhpGotoLabel label) {
    final ASTNode nameNode = label.getNameNode();
    if (nameNode != null) {
      // The description is null here even in test mode, unlike highlightInfo.
      final Annotation annotation = holder.createInfoAnnotation(nameNode, null);
      annotation.setTextAttributes(PhpHighlightingData.GOTO_LABEL);
    }
  }

  /**
   * Returns true when the completed type converts to Throwable. Otherwise it returns true if any
   * non-primitive part has no indexed class or names an interface, because neither can be ruled
   * out. A type made only of primitives and concrete non-throwable classes gives false.
   */
  public static boolean isCouldBeDerivedFromException(@NotNull final Project project, @NotNull final PhpTypedElement typedElement) {
    final PhpType completedType = PhpRefactoringUtil.getCompletedType(typedElement, project);
    final PhpIndex phpIndex = PhpIndex.getInstance(project);
    if (!PhpType.THROWABLE.isConvertibleFrom(completedType, phpIndex)) {
      for (String type : completedType.getTypes()) {
        if (!PhpType.isPrimitiveType(type)) {
          if (phpIndex.getClassesByFQN(type).isEmpty()) {
            return true;
          }
          if (!phpIndex.getInterfacesByFQN(type).isEmpty()) {
            return true;
          }
        }
      }
      return false;
    }
    return true;
  }

  @Override
  public void visitPhpParameter(Parameter parameter) {
    PsiElement defaultValue = parameter.getDefaultValue();
    if (defaultValue != null) {
      // A variadic parameter with a default is reported, and that default still goes through the
      // validity check.
      if (parameter.isVariadic()) {
        createErrorAnnotation(holder, defaultValue, "Variadic parameter cannot have a default value");
      }
      if (!PhpCodeValidationUtil.isAllowedAsParameterDefaultValue(defaultValue)) {
        createErrorAnnotation(holder, defaultValue, "expression is not allowed as parameter default value");
      }
    }
    // The parameter counts as last only when it has no next PSI sibling.
    if (parameter.isVariadic() && parameter.getNextPsiSibling() != null) {
      createErrorAnnotation(holder, parameter, "Only the last parameter can be variadic");
    }
    highlightInfo(parameter.getNameNode(), PhpHighlightingData.PARAMETER);
  }

  /**
   * A missing argument means level 1. An argument that toInt cannot convert is checked at level 1
   * and reported as "any". Example: break 2 inside a single loop finds no loop at level 2 and is
   * reported with 2.
   */
  private static void checkBreakOrContinue(StatementWithArgument breakOrContinue, final AnnotationHolder holder) {
    final PsiElement argument = breakOrContinue.getArgument();
    final Integer arg;
    if (argument == null) {
      arg = 1;
    }
    else {
      arg = PhpCodeInsightUtil.toInt(argument);
    }
    final Statement loopStatement;
    if (arg != null) {
      loopStatement = PhpPsiUtil.getLoopStatement(breakOrContinue, arg);
    }
    else {
      loopStatement = PhpPsiUtil.getLoopStatement(breakOrContinue, 1);
    }
    if (loopStatement == null) {
      createErrorAnnotation(holder, breakOrContinue,
                                   PhpBundle.message("annotator.cannot.break.continue", (arg != null) ? arg : "any"));
    }
  }

  private static void checkMemberModifiers(final PhpClassMember member, final AnnotationHolder holder) {
    // For a method, the modifier list is its first PSI child. For a field, it is the first child
    // of the declaration group that holds the field.
    final PsiElement modifierList = member instanceof Method ? member.getFirstPsiChild() : member.getParent().getFirstChild();

    final ASTNode[] nodes = modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS);
    int staticMod = 0;
    int visibilityMod = 0;
    int abstractnessMod = 0;
    int finalityMod = 0;

    // Modifier tokens are counted in source order, and every check runs after each token. The
    // position of a token therefore decides which one is flagged. Example: public public function
    // flags the second public.
    for (ASTNode node : nodes) {
      final PhpModifier modifier = member.getModifier();
      IElementType type = node.getElementType();

      if (type == PhpTokenTypes.kwSTATIC) {
        staticMod++;
      }
      else if (type == PhpTokenTypes.kwABSTACT) {
        // abstract is rejected after final, or on a private member, as judged from the member's
        // modifier rather than from the token.
        if (finalityMod > 0 || modifier.isPrivate()) {
          createErrorAnnotation(holder, node.getPsi(), "Abstract modifier is not allowed here");
        }
        // For methods, abstract is counted only when processSuperMembers returns true. Its
        // processor returns false after the first super member. A super method that is abstract
        // and not from an interface is reported.
        if (member instanceof Method && PhpClassHierarchyUtils
          .processSuperMembers(member, new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
            @Override
            public boolean process(PhpClassMember superMember, PhpClass subClass, PhpClass baseClass) {
              final Method
                superMethod =
                (Method)superMember;
              if (superMethod.isAbstract() && !superMethod.getContainingClass().isInterface()) {
                createErrorAnnotation(holder, node.getPsi(), "Can't inherit abstract function");
              }
              return false;
            }
          })) {
          abstractnessMod++;
        }
      }
      else if (type == PhpTokenTypes.kwFINAL) {
        // final is rejected when abstract was already counted. With final abstract, the error
        // falls on abstract instead.
        if (abstractnessMod > 0) {
          createErrorAnnotation(holder, node.getPsi(), "Final modifier is not allowed here");
        }
        finalityMod++;
      }
      else if (PhpTokenTypes.tsVISIBILITY_MODIFIERS.contains(type)) {
        visibilityMod++;
      }

      PhpClass containingClass = member.getContainingClass();
      // On interface members, a counted abstract or final, or a non-public visibility, is
      // reported. This repeats for each later token.
      if (containingClass != null && containingClass.isInterface() &&
          (abstractnessMod > 0 || finalityMod > 0 || (visibilityMod > 0 && !modifier.isPublic()))) {
        createErrorAnnotation(holder, node.getPsi(), "Access type for interface member must be omitted");
      }
      else if (staticMod > 1 || abstractnessMod > 1 || finalityMod > 1 || visibilityMod > 1) {
        createErrorAnnotation(holder, node.getPsi(), "Multiple modifiers are not allowed");
      }
    }
  }

  /**
   * Each keyword is reported once, on its first occurrence in the list.
   */
  private static void checkFieldsModifiers(PhpModifierList modifierList, AnnotationHolder holder) {
    ASTNode modifierListNode = modifierList.getNode();
    ASTNode abstractNode = modifierListNode.findChildByType(PhpTokenTypes.kwABSTACT);
    if (abstractNode != null) {
      createErrorAnnotation(holder, abstractNode, "Fields cannot be declared abstract");
    }
    ASTNode finalNode = modifierListNode.findChildByType(PhpTokenTypes.kwFINAL);
    if (finalNode != null) {
      createErrorAnnotation(holder, finalNode, "Fields cannot be declared final");
    }
  }

  private void checkClassRefsOfAppropriateType(boolean expectingInterfaces, @Nullable List<ClassReference> referenceElements) {
    if (referenceElements == null) {
      return;
    }

    // Unresolved references and non-class targets are skipped. A reference is reported only when
    // its interface flag differs from the expectation. Example: implements SomeClass resolves to a
    // non-interface and is reported.
    for (ClassReference classRef : referenceElements) {
      PsiElement element = classRef.resolve();
      if (!(element instanceof PhpClass) || ((PhpClass)element).isInterface() == expectingInterfaces) {
        continue;
      }
      createErrorAnnotation(holder, classRef,
                            PhpBundle.message(expectingInterfaces ? "php.annotator.expecting.interface" : "php.annotator.expecting.class"));
    }
  }

  @Override
  public void visitPhpYield(PhpYield element) {
    // A yield with no Function ancestor at any depth is reported.
    if (PhpPsiUtil.getParentByCondition(element, Function.INSTANCEOF) == null) {
      createErrorAnnotation(holder, element, "The 'yield' expression can only be used inside a function");
    }
  }

  /**
   * A null node is a no-op, so callers may pass optional name nodes.
   */
  private void highlightInfo(@Nullable ASTNode node, TextAttributesKey textAttributeKey) {
    if (node == null) {
      return;
    }
    String description = isUnitTestMode ? textAttributeKey.getExternalName() : null;
    final Annotation annotation = holder.createInfoAnnotation(node, description);
    annotation.setTextAttributes(textAttributeKey);
  }

  /**
   * Finds duplicates in a single file, using lowercased FQNs for classes and use imports in one
   * set and functions in another. It does not descend into classes, functions or non-group
   * statements.
   */
  private class PhpDeclarationDuplicateCheckerVisitor extends PsiRecursiveElementWalkingVisitor {
    final Set<String> functions = new THashSet<String>();
    final Set<String> classes = new THashSet<String>();

    @Override
    public void visitElement(PsiElement element) {
      if (element instanceof PhpClass) {
        // These calls go to this walker's own methods, not to the outer visitor's checks.
        visitPhpClass((PhpClass)element);
      }
      if (element instanceof Function) {
        visitPhpFunction((Function)element);
      }
      if (element instanceof PhpUse) {
        visitPhpUse(((PhpUse)element));
      }

      if (element instanceof PhpClass || element instanceof Function ||
          (element instanceof Statement && !(element instanceof GroupStatement))) {
        // do nothing
      }
      else {
        super.visitElement(element);
      }
    }

    public void visitPhpUse(PhpUse expression) {
      // Only use statements outside classes are checked. The key is namespace plus name,
      // lowercased, so a use and a class declaration with the same key also clash.
      if (PhpPsiUtil.getParentByCondition(expression, false, PhpClass.INSTANCEOF) == null) {
        String clazzName = expression.getNamespaceName() + expression.getName();
        if (classes.contains(clazzName.toLowerCase())) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotator.duplicate.use.statement", expression.getName()));
        }
        else {
          classes.add(clazzName.toLowerCase());
        }
      }
    }

    public void visitPhpClass(PhpClass clazz) {
      checkDupe(clazz, classes);
    }

    public void visitPhpFunction(Function function) {
      checkDupe(function, functions);
    }

    /**
     * Declarations under an else or elseif branch are skipped. Others are reported only when both
     * the FQN and the name node are present.
     */
    void checkDupe(PhpNamedElement namedElement, Set<String> set) {
      if (PsiTreeUtil.getParentOfType(namedElement, Else.class) != null) {
        return;
      }
      if (PsiTreeUtil.getParentOfType(namedElement, ElseIf.class) != null) {
        return;
      }
      String fqn = namedElement.getFQN();
      if (fqn != null) {
        final ASTNode nameNode = namedElement.getNameNode();
        if (nameNode != null && set.contains(fqn.toLowerCase())) {
          createErrorAnnotation(holder, nameNode, "Another definition with same name exists in this file");
        } else {
          set.add(fqn.toLowerCase());
        }
      }
    }
  }

  /**
   * Each function or method body is its own label scope with an empty set. Labels outside all
   * functions share the file-level set.
   */
  private class PhpLabelDuplicateCheckerVisitor extends PsiRecursiveElementWalkingVisitor {
    final Set<String> labels = new THashSet<String>();
    private final PsiElement myRoot;

    public PhpLabelDuplicateCheckerVisitor(PsiElement root) {
      myRoot = root;
    }

    @Override
    public void visitElement(PsiElement element) {
      if (element instanceof Method) {
        visitPhpMethod((Method)element);
      } else if (element instanceof Function) {
        visitPhpFunction((Function)element);
      } else if (element instanceof PhpGotoLabel) {
        visitPhpGotoLabel((PhpGotoLabel)element);
      } else {
        super.visitElement(element);
      }
    }
    /**
     * A nested function starts a fresh walker rooted at that function. When that walker reaches
     * its own root, it descends normally instead of recursing again.
     */
    private void checkScope(PsiElement element) {
      if (element != myRoot) {
        element.accept(new PhpLabelDuplicateCheckerVisitor(element));
      } else {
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
     * Label names are compared exactly. The first occurrence is recorded and later ones are
     * reported.
     */
    public void visitPhpGotoLabel(PhpGotoLabel label) {
      String labelName = label.getName();
      if (labels.contains(labelName)) {
        createErrorAnnotation(holder, label, "Label with same name already defined in current scope");
      } else {
        labels.add(labelName);
      }
    }
  }

  private static boolean isPredefined(final String name) {
    return ourPredefinedSymbols.contains(name);
  }
}
