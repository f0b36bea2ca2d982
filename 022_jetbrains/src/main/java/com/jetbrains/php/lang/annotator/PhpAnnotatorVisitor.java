/*
 * Reports PHP semantic errors, warnings and highlighting info for one PSI element at a time,
 * writing every result into the AnnotationHolder given at construction. Each visit method checks
 * one element kind, and several share helpers: checkAccessModifiers serves field, method and
 * class-constant references, checkCallParamList serves function and method calls, and
 * checkMemberModifiers serves methods and fields. visitPhpFile also starts two nested recursive
 * walkers over the whole file, one for duplicate top-level class, function and use names and one
 * for duplicate goto labels per function scope. Errors go through createErrorAnnotation, which
 * ignores null targets, and colouring goes through highlightInfo, which in unit test mode also
 * records the attribute key's name as the description.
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
import com.intellij.util.ArrayUtil;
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
import com.jetbrains.php.lang.psi.elements.PhpModifier.Access;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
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

/**
 * Keeps no state besides the holder; the name sets used for duplicate checks are created inside
 * each call that needs them.
 */
public class PhpAnnotatorVisitor extends PhpElementVisitor {
  private final AnnotationHolder holder;
  /**
   * Read once when the class loads. In tests highlightInfo uses it to give each info annotation
   * its TextAttributesKey external name as description, so expected output can name the highlight
   * kind; outside tests the description stays null.
   */
  private final static boolean isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();

  public PhpAnnotatorVisitor(AnnotationHolder holder) {
    this.holder = holder;
  }

  /**
   * The first check fires only for the global namespace (FQN "\\") written without braces, and
   * reports its first child. The sibling checks run for every namespace. A preceding sibling may
   * be another namespace, a doc comment, a declare statement or an HTML chunk. A following sibling
   * may only be a namespace or a doc comment, so declare and HTML are accepted before a namespace
   * but reported after one.
   */
  @Override
  public void visitPhpNamespace(PhpNamespace namespace) {
    if ("\\".equals(namespace.getFQN()) && !namespace.isBraced()) {
      PsiElement firstChild = namespace.getFirstChild();
      if (firstChild != null)
        createErrorAnnotation(holder, firstChild, "Global namespace should use braced syntax");
    }
    PsiElement prev = namespace.getPrevPsiSibling();
    if (prev != null && !(prev instanceof PhpNamespace) && !(prev instanceof PhpDocComment) &&
        prev.getNode().getElementType() != PhpElementTypes.DECLARE && prev.getNode().getElementType() != PhpElementTypes.HTML)
      createErrorAnnotation(holder, prev, "Global code should be enclosed in global namespace declaration");
    PsiElement next = namespace.getNextPsiSibling();
    if (next != null && !(next instanceof PhpNamespace) && !(next instanceof PhpDocComment))
      createErrorAnnotation(holder, next, "Global code should be enclosed in global namespace declaration");
  }

  /**
   * Only a plain Variable target named this is checked, compared through equalsVariableNames, so
   * targets such as $this->x = 1 pass. visitPhpSelfAssignmentExpression routes here too, so
   * compound forms like $this .= 'x' are reported the same way.
   */
  @Override
  public void visitPhpAssignmentExpression(AssignmentExpression expr) {
    PsiElement var = expr.getVariable();
    if (var instanceof Variable) {
      if (PhpLangUtil.equalsVariableNames("this", ((Variable)var).getName()))
        createErrorAnnotation(holder, var, PhpBundle.message("this.reassignment.is.not.allowed"));
    }
  }

  @Override
  public void visitPhpExpression(PhpExpression expression) {
    // The literal is inspected only when its first token was lexed as OCTAL_INTEGER. Any 8 or 9
    // anywhere in its text then makes it invalid: "0129" is reported and "0127" is not.
    if (expression.getNode().getElementType() == PhpElementTypes.NUMBER) {
      PsiElement child = expression.getFirstChild();
      if (child != null && child.getNode().getElementType() == PhpTokenTypes.OCTAL_INTEGER) {
        String text = expression.getText();
        if (text.indexOf('8') >= 0 || text.indexOf('9') >= 0)
          createErrorAnnotation(holder, expression, "Invalid octal literal - won't be reported by PHP but will work incorrectly");
      }
    }
  }

  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
    PsiElement index = expression.getIndex();
    // Only the empty-index form is checked, where the index is missing or its text has zero
    // length. The index != value guard excludes an element whose index and value are the same PSI
    // node. Each early return below names a context where an empty index writes rather than reads.
    // Any other parent falls through to the error, for example echo $a[]; whose parent is the echo
    // statement.
    if (index != expression.getValue() && (index == null || index.getTextLength() == 0)) {
      PsiElement parent = expression.getParent();
      // Nested accesses, list() targets and call arguments are accepted without further checks, as
      // is a field reference parent.
      if (parent instanceof ArrayAccessExpression || parent instanceof MultiassignmentExpression || parent instanceof ParameterList) {
        return;
      }
      if (parent instanceof FieldReference) {
        return;
      }
      if (parent instanceof AssignmentExpression) {
        AssignmentExpression assignment = (AssignmentExpression)parent;
        // $a[] = 1 returns here, because the access is the assignment's target.
        if (assignment.getVariable() == expression) {
          return;
        }
        // The access is the value of an assignment that is itself the target of an outer
        // assignment; that shape is accepted as well.
        if (assignment.getValue() == expression) {
          PsiElement grandParent = parent.getParent();
          if (grandParent instanceof AssignmentExpression && ((AssignmentExpression)grandParent).getVariable() == parent) {
            return;
          }
        }

        // Assignment by reference, as PhpWorkaroundUtil.isAssignByReference decides, is accepted
        // wherever the access sits in it.
        if (PhpWorkaroundUtil.isAssignByReference(assignment)) {
          return;
        }
      }
      createErrorAnnotation(holder, expression, "Cannot use [] for reading");
    }
  }

  @Override
  public void visitPhpUnaryExpression(UnaryExpression expr) {
    ASTNode node = expr.getNode();
    // Only clone expressions are checked; other unary expressions produce nothing here.
    if (node != null && node.getElementType() == PhpElementTypes.CLONE_EXPRESSION) {
      PhpPsiElement value = expr.getValue();
      if (value instanceof PhpTypedElement) {
        // The operand type is resolved globally first. A type that is undefined or still has
        // unknown parts is never reported, so the error appears only when every component is known
        // and none of them allows __clone from this place.
        PhpType phpType = ((PhpTypedElement) value).getType().global(expr.getProject());
        if (!phpType.isUndefined() && !phpType.hasUnknown() && !methodCloneCanBeCalled(expr, phpType)) {
          createErrorAnnotation(holder, value, "Call to method __clone from invalid context");
        }
      }
    }
  }

  /**
   * Returns true as soon as any single component of the type permits cloning, and false only after
   * every component fails. null, mixed and callable components permit it outright. Primitive
   * components other than object fall through without returning, so a type made only of int
   * returns false. For a class component, an FQN with no indexed class permits cloning; otherwise
   * each indexed class with that FQN is tried in turn.
   */
  private static boolean methodCloneCanBeCalled(UnaryExpression expr, PhpType phpType) {
    for (String type : phpType.getTypes()) {
      if (PhpType.isNull(type) || PhpType.isMixedType(type) || PhpType.isCallableType(type)) {
        return true;
      }
      if (!PhpType.isPrimitiveType(type) || PhpType.isObject(StringUtil.toLowerCase(type))) {
        Collection<PhpClass> classes = PhpIndex.getInstance(expr.getProject()).getClassesByFQN(type);
        if (classes.isEmpty()) {
          return true;
        }
        for (PhpClass clazz : classes) {
          Method clone = clazz.findMethodByName("__clone");
          Access access = clone == null ? null : clone.getAccess();
          // A class where findMethodByName finds no __clone, or finds a public one, permits
          // cloning.
          if (clone == null || access == Access.PUBLIC) {
            return true;
          }
          // The caller is the class that encloses the clone expression. Outside any class, a
          // private or protected __clone never permits cloning, and the loop moves on to the next
          // class.
          PsiElement callerClass = PhpPsiUtil.getParentByCondition(expr, false, PhpClass.INSTANCEOF);
          String caller = callerClass == null ? null : ((PhpClass) callerClass).getFQN();
          //noinspection SimplifiableIfStatement
          if (caller == null) {
            continue;
          }
          // Cloning is permitted from inside the same class for any access. For a protected
          // __clone it is also permitted when PhpType.findSuper relates the cloned type and the
          // caller within the index.
          if (PhpLangUtil.equalsClassNames(caller, type) ||
              access == Access.PROTECTED && PhpType.findSuper(type, caller, PhpIndex.getInstance(expr.getProject()))) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public void visitPhpBinaryExpression(BinaryExpression expression) {
    // Only instanceof is checked; other binary operators produce nothing here.
    if (expression.getOperationType() == PhpTokenTypes.kwINSTANCEOF) {
      PsiElement rightOperand = expression.getRightOperand();
      if (rightOperand != null) {
        // A right operand with a parameter list among its direct children is treated as a call and
        // reported. Otherwise a plain class reference on the right is coloured as a class.
        if (isFunction(rightOperand))
          createErrorAnnotation(holder, rightOperand, "Function call is not allowed here");
        else if (rightOperand.getNode().getElementType() == PhpElementTypes.CLASS_REFERENCE)
          highlightInfo(rightOperand.getNode(), PhpHighlightingData.CLASS);
      }
      PsiElement leftOperand = expression.getLeftOperand();
      // A literal on the left, such as 'abc', 5 or null, is reported, matching the message that
      // instanceof expects an object instance.
      if (isConstant(leftOperand)) {
        createErrorAnnotation(holder, leftOperand, "Instanceof expects an object instance, constant given");
      }
    }
  }

  /**
   * Among constant references only null, true and false count; any other named constant returns
   * false. String literals and numeric literals also count as constants.
   */
  private static boolean isConstant(@Nullable PsiElement element) {
    if (element instanceof ConstantReference) {
      ConstantReference reference = (ConstantReference) element;
      return PhpLangUtil.isNull(reference) || PhpLangUtil.isTrue(reference) || PhpLangUtil.isFalse(reference);
    }
    return element instanceof StringLiteralExpression || PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER);
  }

  /**
   * Only direct children are scanned, so a parameter list nested deeper does not count.
   */
  private static boolean isFunction(@NotNull PsiElement operand) {
    for(PsiElement child: operand.getChildren()) {
      if (child.getNode().getElementType() == PhpElementTypes.PARAMETER_LIST) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reuses the plain assignment check so that compound assignments to $this are reported too.
   */
  @Override
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    visitPhpAssignmentExpression(expression);
  }

  @Override
  public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
    // Only direct Variable targets are checked. Nested list() or array-element targets are other
    // PSI types and pass. A null variables list means there is nothing to check.
    List<PhpPsiElement> variables = multiassignmentExpression.getVariables();
    if (variables != null) {
      for (PhpPsiElement expression : variables) {
        if (expression instanceof Variable) {
          Variable variable = (Variable)expression;
          if (PhpLangUtil.equalsVariableNames("this", variable.getName()))
            createErrorAnnotation(holder, variable, PhpBundle.message("this.reassignment.is.not.allowed"));
        }
      }
    }
  }

  @Override
  public void visitPhpVariable(Variable variable) {
    // A plain $name has a readable name, and a variable inside a string literal takes this branch
    // in any case. Such a variable is coloured as a parameter when its name matches a parameter of
    // the enclosing Function that getParentByCondition finds. The loop stops at the first match.
    if (variable.getParent() instanceof StringLiteralExpression || variable.canReadName()) {
      Function fun = (Function)PhpPsiUtil.getParentByCondition(variable, Function.INSTANCEOF);
      if (fun != null) {
        for(Parameter parameter: fun.getParameters()) {
          if (PhpLangUtil.equalsVariableNames(parameter.getNameCS(), variable.getNameCS())) {
            highlightInfo(variable.getNameNode(), PhpHighlightingData.PARAMETER);
            break;
          }
        }
      }
    } else {
      // A variable whose name can't be read, such as a variable-variable, gets an info annotation
      // with VAR_VAR colouring instead.
      Annotation builder = holder.createInfoAnnotation(variable, PhpBundle.message("annotation.variable.variable"));
      builder.setTextAttributes(PhpHighlightingData.VAR_VAR);
    }
    // This runs whichever branch was taken above. $this inside a static method is reported on its
    // name node, and the nearest enclosing Method decides whether the context is static.
    if (PhpLangUtil.equalsVariableNames("this", variable.getName())) {
      Method method = PsiTreeUtil.getParentOfType(variable, Method.class);
      if (method != null && method.isStatic()) {
        createErrorAnnotation(holder, variable.getNameNode(), "$this is not accessible in static context");
      }
    }
  }

  @Override
  public void visitPhpFunctionCall(FunctionReference reference) {
    super.visitPhpFunctionCall(reference);
    // An empty name means the callee is an expression, as in $f(), rather than a named function.
    if (StringUtil.isEmpty(reference.getName())) {
      PhpPsiElement firstPsiChild = reference.getFirstPsiChild();
      if (firstPsiChild instanceof Variable) {
        // Unknown parts of the variable's global type are dropped. Nothing is reported when no
        // known type remains, or when \string or \callable is among the types. Otherwise every
        // class or interface with one of the FQNs is collected. The call is accepted if any of
        // them has an __invoke whose containing class PhpLangUtil.isObject rejects. Example: $f
        // typed only as \Foo, where Foo has no __invoke, is reported with "currently" followed by
        // the resolved type text.
        PhpType type = ((Variable)firstPsiChild).getType().global(firstPsiChild.getProject());
        Set<String> types = type.filterUnknown().getTypes();
        if (!types.isEmpty() && !types.contains("\\string") && !types.contains("\\callable")) {
          Collection<PhpClass> candidates = new THashSet<PhpClass>();
          for (String s : types) {
            candidates.addAll(PhpIndex.getInstance(reference.getProject()).getAnyByFQN(s));
          }
          for (PhpClass phpClass : candidates) {
            Method invoke = phpClass.findMethodByName("__invoke");
            if (invoke != null) {
              PhpClass containingClass = invoke.getContainingClass();
              if (containingClass != null && !PhpLangUtil.isObject(containingClass)) {
                return;
              }
            }
          }
          createErrorAnnotation(holder, firstPsiChild, "Function name must be callable -  a string, Closure or class implementing __invoke, currently " + type.toStringResolved());
        }
      }
    } else {
      // Named calls are coloured as function calls unless the exact name is in the predefined set.
      ASTNode nameNode = reference.getNameNode();
      if (nameNode != null && !isPredefined(nameNode.getText())) {
        highlightInfo(nameNode, PhpHighlightingData.FUNCTION_CALL);
      }
    }
    // The argument check runs for both named calls and expression calls.
    checkCallParamList(reference);
  }

  private void checkCallParamList(FunctionReference reference) {
    PsiElement[] callParams = reference.getParameters();
    // Integer.MAX_VALUE means no unpacked argument has been seen yet, so lastUnpacked < i stays
    // false until one appears. An argument counts as unpacked when its previous sibling is the ...
    // token. Example: f(...$a, $b) sets lastUnpacked to 0 at i = 0, then reports $b at i = 1.
    // f(...$a, ...$b) moves lastUnpacked to 1 before the comparison, so consecutive unpacks are
    // allowed.
    int lastUnpacked = Integer.MAX_VALUE;
    for(int i = 0; i < callParams.length; i++) {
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
    // The name is coloured as a constant before the access check; highlightInfo ignores a null
    // node.
    final ASTNode constantNameNode = reference.getNameNode();
    highlightInfo(constantNameNode, PhpHighlightingData.CONSTANT);
    checkAccessModifiers(reference);
  }

  @Override
  public void visitPhpFieldReference(FieldReference reference) {
    // The reference is resolved here and again inside checkAccessModifiers. Doc-declared targets
    // are coloured as magic member access; others are coloured as static or instance fields by the
    // reference type.
    checkAccessModifiers(reference);
    checkStaticReferenceAccess(reference);
    PsiElement docProperty = reference.resolve();
    if (docProperty instanceof PhpDocPsiElement) {
      highlightInfo(reference.getNameNode(), PhpHighlightingData.MAGIC_MEMBER_ACCESS);
    } else {
      highlightInfo(reference.getNameNode(), reference.getReferenceType().isStatic() ? PhpHighlightingData.STATIC_FIELD : PhpHighlightingData.INSTANCE_FIELD);
    }
    // The read and write rules apply only to @property-read and @property-write doc tags. The
    // property's parent is cast to PhpDocTag, so a PhpDocProperty must sit directly under its tag.
    if (docProperty instanceof PhpDocProperty) {
      PsiElement parent = reference.getParent();
      CharSequence nameCS = ((PhpDocTag)docProperty.getParent()).getNameCS();
      if (nameCS.equals("@property-read")) {
        // These are writes to a read-only property: $o->p[...] = v, $o->p = v, or a postfix
        // operator from tsUNARY_POSTFIX_OPS applied to it.
        if (((parent instanceof ArrayAccessExpression && parent.getParent() instanceof AssignmentExpression &&
             ((AssignmentExpression)parent.getParent()).getVariable() == reference.getParent())
             || (parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getVariable() == reference)
             || (parent instanceof UnaryExpression && PhpTokenTypes.tsUNARY_POSTFIX_OPS.contains(((UnaryExpression)parent).getOperation().getNode().getElementType())))) {
          PhpExpression classReference = reference.getClassReference();
          // Writes made through $this are accepted.
          if (classReference instanceof Variable && "this".equals(((Variable)classReference).getNameCS())) {
            return;
          }
          createErrorAnnotation(holder, reference, "@property-read");
        }
      } else if (nameCS.equals("@property-write")) {
        // A write-only property may only be the direct target of a plain assignment. Reading it,
        // or using it in a SelfAssignmentExpression such as $o->p .= 'x', is reported.
        if (!(parent instanceof AssignmentExpression) ||
            ((AssignmentExpression)parent).getVariable() != reference ||
            parent instanceof SelfAssignmentExpression) {
          createErrorAnnotation(holder, reference, "@property-write");
        }
      }
    }
  }

  @Override
  public void visitPhpMethodReference(MethodReference reference) {
    // Every method call is coloured first, as static or instance according to the reference.
    highlightInfo(reference.getNameNode(), reference.isStatic() ? PhpHighlightingData.STATIC_METHOD_CALL : PhpHighlightingData.INSTANCE_METHOD_CALL);
    // A __clone call through any qualifier other than parent is reported and ends the visit, so
    // the access, static and argument checks are skipped for it. A missing name node ends the
    // visit without a report. Calls without a qualifier, and parent::__clone(), go on to the
    // checks below.
    if (PhpLangUtil.equalsFunctionNames("__clone", reference.getNameCS())) {
      PhpExpression classReference = reference.getClassReference();
      if (classReference != null && !PhpLangUtil.equalsClassNames("parent", classReference.getName())) {
        ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) {
          return;
        }
        createErrorAnnotation(holder, nameNode, "An object's __clone() method cannot be called directly");
        return;
      }
    }
    checkAccessModifiers(reference);
    checkStaticReferenceAccess(reference);
    checkCallParamList(reference);
  }

  /**
   * When this member reference is the qualifier inside a static member reference, the parent is
   * reported, not this reference.
   */
  private void checkStaticReferenceAccess(MemberReference reference) {
    PsiElement parent = reference.getParent();
    if (parent instanceof MemberReference && ((MemberReference) parent).getReferenceType().isStatic()) {
      createErrorAnnotation(holder, parent, "Incorrect access to static class member");
    }
  }
  private void checkAccessModifiers(MemberReference reference) {
    PhpClass current = (PhpClass)PsiTreeUtil.getParentOfType(reference, PhpClass.class);
    ASTNode nameNode = reference.getNameNode();
    if (nameNode == null) {
      return;
    }
    PhpExpression classReference = reference.getClassReference();
    if (classReference == null) {
      return;
    }
    PsiElement element = reference.resolve();
    if (element instanceof PhpDocPsiElement) {
      highlightInfo(reference.getNameNode(), PhpHighlightingData.MAGIC_MEMBER_ACCESS);
    }
    if (!(element instanceof PhpClassMember)) {
      return;
    }
    PhpClass declaringClass = ((PhpClassMember)element).getContainingClass();
    Access access = ((PhpElementWithModifier) element).getModifier().getAccess();
    boolean highlight = false;
    // Outside any class every non-public member is suspect. The exception is a doc variable for
    // $this whose type names a class: that class becomes the current class and the flag is
    // cleared. Because the flag is already cleared, the access is not reported even if the doc
    // type resolves to null.
    if (current == null) {
      highlight = access != Access.PUBLIC;
      if (highlight) {
        PhpNamedElement aThis = ContainerUtil.getFirstItem(VariableImpl.collectDeclarations(reference, false, "this"));
        if (aThis instanceof PhpDocVariable) {
          PhpDocType typeRef = PhpPsiUtil.getChildByCondition(aThis.getParent(), PhpDocType.INSTANCEOF);
          if (typeRef != null) {
            current = (PhpClass)typeRef.resolve();
            highlight = false;
          }
        }
      }
    }

    // Access from the declaring class itself is never reported. A private member is reported
    // unless it is declared in a trait whose FQN is among the current class's trait names.
    if (current != null && declaringClass != null && current != declaringClass) {
      if (access == Access.PRIVATE && (!declaringClass.isTrait() || !ArrayUtil.contains(declaringClass.getFQN(), current.getTraitNames()))) {
        highlight = true;
      }
      else if (access == Access.PROTECTED && !declaringClass.isTrait()) {
        // A protected member of a non-trait class is accepted when the declaring class is a
        // superclass of the current one, or when some superclass of the current class is also a
        // superclass of the declaring class. Example: A and C both extend Base, and a protected
        // member declared in A is used in C. isSuperClass(A, C) fails, but the walk reaches Base,
        // a superclass of A, so nothing is reported.
        highlight = !PhpClassHierarchyUtils.isSuperClass(declaringClass, current, true);
        if (highlight) {
          // A one-element array lets the anonymous Processor store its result. Returning false
          // once a common superclass is found ends the walk.
          final boolean commonSuper[] = {false};
          PhpClassHierarchyUtils.processSuperClasses(current, true, true, new Processor<PhpClass>() {
            public boolean process(PhpClass aClass) {
              //hack for common root class object
              if (PhpLangUtil.equalsClassNames("\\___PHPSTORM_HELPERS\\object", aClass.getFQN())) return true;

              commonSuper[0] = PhpClassHierarchyUtils.isSuperClass(aClass, declaringClass, true);
              return !commonSuper[0];
            }
          });
          highlight = !commonSuper[0];
        }
      }
    }

    // A null access means the modifier gave no access level, and then nothing is reported.
    if (highlight && access != null) {
      // Picks the magic method that could take over: __callStatic or __call for method calls,
      // __set or __get for field writes and reads, and null for class constants.
      String magicName =
        reference instanceof MethodReference ? (((MethodReference)reference).isStatic() ? "__callStatic" : "__call") :
        reference instanceof FieldReference ? (((FieldReference)reference).isWriteAccess() ? "__set" : "__get") :
        null;
      boolean hasMagic = declaringClass != null && PhpCodeInsightUtil
        .hasMagicMethod(declaringClass.getType(), PhpIndex.getInstance(element.getProject()), magicName);
      // If the declaring class has no such method, the current class's own one still counts for
      // accesses through $this or through the current class's name. This does not apply when the
      // reference sits inside a method with that same magic name.
      if (!hasMagic && current != null) {
        String classReferenceName = classReference.getName();
        if (PhpLangUtil.isThisReference(classReferenceName) || PhpLangUtil.equalsClassNames(classReferenceName, current.getNameCS())) {
          Method currentMethod = (Method) PsiTreeUtil.getParentOfType(reference, Method.class);
          hasMagic = (currentMethod == null || !PhpLangUtil.equalsMethodNames(magicName, currentMethod.getNameCS())) &&
                     PhpCodeInsightUtil.hasMagicMethod(current.getType(), PhpIndex.getInstance(element.getProject()), magicName);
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
    // Both walkers are created fresh here, so their name sets cover exactly this file.
    file.accept(new PhpDeclarationDuplicateCheckerVisitor());
    file.accept(new PhpLabelDuplicateCheckerVisitor(file));
    // Only the file's first GroupStatement child is examined for namespace layout.
    GroupStatement groupStatement = (GroupStatement) PhpPsiUtil.getChildByCondition(file, GroupStatement.INSTANCEOF);
    checkNamespaceSyntax(groupStatement);
    if (groupStatement != null) {
      PhpNamespace phpNamespace = (PhpNamespace)PhpPsiUtil.getChildByCondition(groupStatement, PhpNamespace.INSTANCEOF);
      if (phpNamespace != null) {
        PsiElement parent = phpNamespace.getParent();
        // The first HTML child of the namespace's parent is reported unless its text begins with
        // "#!", so a shebang line is accepted.
        ASTNode node = parent.getNode().findChildByType(PhpElementTypes.HTML);
        if (node != null) {
          if (!node.getText().startsWith("#!")) {
            createErrorAnnotation(holder, node, "No content allowed before namespace declaration");
          }
        }
      }
    }
  }

  /**
   * The first namespace fixes the expected style, and each later namespace whose braced state
   * differs is reported. Example: braced, unbraced, braced reports only the second one. A null
   * group is ignored.
   */
  private void checkNamespaceSyntax(GroupStatement groupStatement) {
    if (groupStatement != null) {
      Boolean isBraced = null;
      for (PsiElement it : groupStatement.getChildren()) {
        if (it instanceof PhpNamespace) {
          PhpNamespace namespace = (PhpNamespace)it;
          String text = "Multiple namespaces in a file should use same (preferably braced) syntax";
          if (isBraced == null) isBraced = namespace.isBraced();
          if (isBraced != namespace.isBraced())
            createErrorAnnotation(holder, namespace.getFirstChild(), text);
        }
      }
    }
  }

  @Override
  public void visitPhpClassReference(ClassReference classReference) {
    // The whole reference text is compared ignoring case, so SELF and Static are coloured as
    // keywords too.
    String refererName = classReference.getText();
    if ("self".equalsIgnoreCase(refererName) || "parent".equalsIgnoreCase(refererName) || "static".equalsIgnoreCase(refererName))
      highlightInfo(classReference.getNode(), PhpHighlightingData.KEYWORD);
    else {
      PsiElement parent = classReference.getParent();
      IElementType p = parent != null ? parent.getNode().getElementType() : null;
      // Other class names are coloured only where they qualify a method, field or class-constant
      // reference.
      if (p == PhpElementTypes.METHOD_REFERENCE ||
          p == PhpElementTypes.FIELD_REFERENCE ||
          p == PhpElementTypes.CLASS_CONSTANT_REFERENCE)
        highlightInfo(classReference.getNameNode(), PhpHighlightingData.CLASS);
    }

    if ("static".equalsIgnoreCase(refererName)) {
      // static is reported when any ancestor is a parameter default value, a class constant list
      // or a field list.
      PsiElement parent = PhpPsiUtil.getParentByCondition(classReference, new Condition<PsiElement>() {
        public boolean value(PsiElement element) {
          return PhpPsiUtil.isOfType(element, PhpElementTypes.PARAMETER_DEFAULT_VALUE) ||
                 PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_CONSTANTS) ||
                 PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_FIELDS);
        }
      });
      if (parent != null)
        createErrorAnnotation(holder, classReference.getNode(), "static:: is not allowed in compile-time constants");
    }
  }

  @Override
  public void visitPhpUse(PhpUse expression) {
    // Any enclosing Function makes a use statement an error.
    PsiElement function = PhpPsiUtil.getParentByCondition(expression, Function.INSTANCEOF);
    if (function != null)
      createErrorAnnotation(holder, expression.getNode(), "Use not allowed inside a function");
    PhpClass aClass = (PhpClass) PhpPsiUtil.getParentByCondition(expression, PhpClass.INSTANCEOF);
    PhpReference targetReference = expression.getTargetReference();
    // A target that is unresolved, or resolves to something other than PhpClass, is not checked.
    // For a trait import inside a class, the target must be a trait, and an interface may not
    // import traits at all. Both errors can be reported for the same use.
    if (targetReference != null) {
      PsiElement resolved = targetReference.resolve();
      if (resolved instanceof PhpClass) {
        PhpClass class1 = (PhpClass) resolved;
        boolean isTrait = class1 != null ? class1.isTrait() : false;
        if (expression.isTraitImport()) {
          if (aClass != null) {
            if (!isTrait)
              createErrorAnnotation(holder, expression.getNode(), "Trait expected, class found");
            if (aClass.isInterface())
              createErrorAnnotation(holder, expression.getNode(), "Cannot use traits inside of interfaces");
          }
        }
      }
    }
  }

  @Override
  public void visitPhpConstantReference(ConstantReference constant) {
    // Built-in constants, as PhpLangUtil.isBuiltInConstant decides, get keyword colouring over the
    // whole element; other constants have only the name coloured.
    if (PhpLangUtil.isBuiltInConstant(constant)) {
      Annotation builder = holder.createInfoAnnotation(constant, null);
      builder.setTextAttributes(PhpHighlightingData.KEYWORD);
    }
    else {
      highlightInfo(constant.getNameNode(), PhpHighlightingData.CONSTANT);
    }
  }

  @Override
  public void visitPhpClass(PhpClass clazz) {
    // The name node is coloured as interface or class first, and it also carries most of the
    // errors below.
    final ASTNode nameNode = clazz.getNameNode();
    highlightInfo(nameNode, clazz.isInterface() ? PhpHighlightingData.INTERFACE : PhpHighlightingData.CLASS);
    // The strict ancestor search skips clazz itself, so only a PhpClass somewhere above it counts
    // as nesting.
    final PsiElement parent = PhpPsiUtil.getParentByCondition(clazz, true, PhpClass.INSTANCEOF);
    if (parent != null) {
      createErrorAnnotation(holder, nameNode, "Class declarations may not be nested");
    }
    String className = clazz.getName();
    if (PhpLangUtil.isPhpReservedClassName(className))
      createErrorAnnotation(holder, nameNode, PhpBundle.message("annotator.reserved.class.name", className));

    // Only the direct superclass's final flag is checked.
    PhpClass superClass = clazz.getSuperClass();
    if (superClass != null && superClass.isFinal()) {
      createErrorAnnotation(holder, nameNode, "Class may not inherit from final class");
    }

    // The extends list is used without a null check. A class extending itself is found by
    // comparing FQNs, and a non-trait class extending a resolved trait is reported on the list.
    ExtendsList extendsList = clazz.getExtendsList();
    List<ClassReference> referenceElements = extendsList.getReferenceElements();
    if (referenceElements != null) {
      for (ClassReference it : referenceElements) {
        if (PhpLangUtil.equalsClassNames(clazz.getFQN(), it.getFQN()))
          createErrorAnnotation(holder, extendsList, "Class should not extend itself");
        PsiElement element = it.resolve();
        if (element instanceof PhpClass) {
          if (((PhpClass) element).isTrait() && !clazz.isTrait()) {
            createErrorAnnotation(holder, extendsList, "Class cannot extend from trait");
          }
        }
      }
    }
    // Interfaces must extend interfaces and classes must extend classes; unresolved references are
    // skipped.
    checkClassRefsOfAppropriateType(clazz.isInterface(), referenceElements);
    // A trait is reported whenever its extends reference list is non-null.
    if (clazz.isTrait()) {
      if (referenceElements != null) {
        createErrorAnnotation(holder, extendsList, "A trait cannot extend a class");
      }
    }
    // A list node that has children but yields no reference elements is reported as empty.
    if (extendsList.getFirstChild() != null && referenceElements == null) {
      createErrorAnnotation(holder, extendsList, "Empty extends list");
    }

    // The implements list gets the same checks, except that every reference must resolve to an
    // interface and a trait may not implement at all.
    ImplementsList implementsList = clazz.getImplementsList();
    referenceElements = implementsList.getReferenceElements();
    if (referenceElements != null) {
      for (ClassReference it : referenceElements) {
        if (PhpLangUtil.equalsClassNames(clazz.getFQN(), it.getFQN()))
          createErrorAnnotation(holder, implementsList, "Class should not implement itself");
      }
    }
    checkClassRefsOfAppropriateType(true, referenceElements);
    if (clazz.isTrait()) {
      if (referenceElements != null) {
        createErrorAnnotation(holder, implementsList, "A trait cannot implement an interface");
      }
    }
    if (implementsList.getFirstChild() != null && referenceElements == null) {
      createErrorAnnotation(holder, implementsList, "Empty implements list");
    }

    // Method names are lowercased before comparison, so foo and Foo clash. The first occurrence is
    // kept and each later one is reported on its own name node, while empty names are skipped. The
    // set belongs to the processor object, which is created once per visit, so it spans the whole
    // traversal.
    PhpClassHierarchyUtils.processMethods(clazz, clazz, new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
      Set<String> methodNames = new THashSet<String>();
      public boolean process(Method method, PhpClass subClass, PhpClass baseClass) {
        String name = method.getName().toLowerCase();
        if (StringUtil.isEmpty(name)) return true;

        if (methodNames.contains(name)) {
          ASTNode nameNode = method.getNameNode();
          createErrorAnnotation(holder, nameNode, "Method with same name already defined in this class");
        }
        methodNames.add(name);
        return true;
      }
    }, true);

    // Constants, doc-comment properties and real fields are kept in separate sets, so a constant
    // and a field with the same name don't clash. A field counts as a doc property when it has a
    // PhpDocComment ancestor. Names are compared as written here, unlike the lowercased method
    // names above.
    PhpClassHierarchyUtils.processFields(clazz, clazz, new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
      Set<String> propNames = new THashSet<String>();
      Set<String> fieldNames = new THashSet<String>();
      Set<String> constantNames = new THashSet<String>();

      @Override
      public boolean process(Field field, PhpClass subClass, PhpClass baseClass) {
        Set<String> names = field.isConstant() ? constantNames
                                               : PhpPsiUtil.getParentByCondition(field, true, PhpDocComment.INSTANCEOF) != null ? propNames: fieldNames;
        String name = field.getName();
        if (!StringUtil.isEmpty(name)) {
          if (names.contains(name)) {
            ASTNode nameNode = field.getNameNode();
            createErrorAnnotation(holder, nameNode, (field.isConstant() ? "Constant" : "Field") + " with same name already defined in this class");
          }
          names.add(name);
        }
        // A real, non-constant field is reported when subClass, the class the processor reports it
        // under, is an interface.
        if (subClass.isInterface() && !(field instanceof PhpDocProperty) && !field.isConstant()) {
          createErrorAnnotation(holder, field, "Interfaces may not include member variables");
        }
        return true;
      }
    }, true);

    // Compares each field with the first field of the same name seen in the hierarchy walk. Doc
    // properties return false, as do the error branches after reporting. Fake renamable elements
    // and fields from other files are skipped, so only members in clazz's own file take part.
    // Errors land on the name of the first recorded field, and that node is null on a name's first
    // occurrence, so nothing is reported then.
    PhpClassHierarchyUtils.processFields(clazz, clazz, new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
      final Set<String> classConstants = new THashSet<String>();
      final Set<String> myStaticSet = new THashSet<String>();
      final Set<String> myNonStaticSet = new THashSet<String>();
      final Map<String, Access> myAccessMap = new THashMap<String, Access>();
      final Map<String, Field> myFieldMap = new THashMap<String, Field>();

      public boolean process(Field field, PhpClass subClass, PhpClass baseClass) {
        if (field instanceof PhpDocProperty) return false;
        if (field instanceof PhpClassImpl.MyRenamableFakePsiElement) return true;
        if (clazz.getContainingFile() != field.getContainingFile()) {
          return true;
        }

        String fieldName = field.getName();
        PhpModifier modifier = field.getModifier();
        Access superAccess = modifier.getAccess();
        Field f = myFieldMap.get(fieldName);
        ASTNode nameNode = null;
        if (f != null) {
          nameNode = f.getNameNode();
        }
        // Repeating a constant name is accepted for plain classes; it is reported only when clazz
        // or subClass is an interface.
        if (field.isConstant()) {
          if (classConstants.contains(fieldName)) {
            if (!clazz.isInterface() && !subClass.isInterface()) {
              return true;
            }
            createErrorAnnotation(holder, nameNode, "Cannot inherit previously-inherited" +
                                                    " or override constant " + fieldName + " from interface " + subClass.getName());
          }
          else {
            classConstants.add(fieldName);
            myFieldMap.put(fieldName, field);
          }
        }
        else {
          // On a repeated field name, isWeakerThan compares the new field's access with the
          // recorded one. After reporting a mismatch the processor returns false.
          if (myAccessMap.containsKey(fieldName)) {
            Access childAccess = myAccessMap.get(fieldName);
            if (superAccess.isWeakerThan(childAccess)) {
              createErrorAnnotation(holder, nameNode, "Access level to " + clazz.getName() + "::$" + fieldName +
                                                      " must be " + superAccess + " (as in class " + subClass.getName() + ") or weaker");
              return false;
            }
            else if (subClass.isTrait() && !baseClass.isTrait()) {
              // When a trait property meets a class property, each side is reduced to its access
              // followed by its default value text, and the two strings must be equal. Example:
              // the same access with defaults 1 and 2 gives strings that differ in the last
              // character, which is reported.
              PsiElement value = field.getDefaultValue();
              String field1 = field.getModifier().getAccess() + (value != null ? value.getText() : "");
              PsiElement v = f != null ? f.getDefaultValue() : null;
              String field2 = f != null ? f.getModifier().getAccess() + (v != null ? v.getText() : "") : null;
              if (!field1.equals(field2)) {
                createErrorAnnotation(holder, nameNode, baseClass.getName() + " and " + subClass.getName() + " define the same property " + fieldName);
              }
            }
          }
          else {
            myAccessMap.put(fieldName, superAccess);
            myFieldMap.put(fieldName, field);
          }

          // The first occurrence decides whether a name is static. A later occurrence with the
          // other static flag is reported, and the processor then returns false.
          if (myStaticSet.contains(fieldName)) {
            if (!modifier.isStatic()) {
              createErrorAnnotation(holder, nameNode, "Cannot redeclare non static " + subClass.getName() + "::$" + fieldName +
                                                      " as static " + clazz.getName() + "::$" + fieldName);
              return false;
            }
          }
          else if (myNonStaticSet.contains(fieldName)) {
            if (modifier.isStatic()) {
              createErrorAnnotation(holder, nameNode, "Cannot redeclare static " + subClass.getName() + "::$" + fieldName +
                                                      " as non static " + clazz.getName() + "::$" + fieldName);
              return false;
            }
          }
          else {
            if (modifier.isStatic())
              myStaticSet.add(fieldName);
            else
              myNonStaticSet.add(fieldName);
          }
        }
        return true;
      }
    }, false);

  }

  /**
   * Walks the file once and compares top-level class FQNs, use imports and function FQNs, all
   * lowercased so the comparison ignores case. visitPhpClass, visitPhpFunction and visitPhpUse are
   * declared again here, so the calls in visitElement reach these versions and not the outer
   * visitor's.
   */
  private class PhpDeclarationDuplicateCheckerVisitor extends PsiRecursiveElementWalkingVisitor {
    /**
     * Classes and use imports share one set, so an import and a class declaration can collide with
     * each other; functions have their own set.
     */
    Set<String> functions = new THashSet<String>();
    Set<String> classes = new THashSet<String>();

    @Override
    public void visitElement(PsiElement element) {
      if (element instanceof PhpClass) {
        visitPhpClass((PhpClass) element);
      }
      if (element instanceof Function) {
        visitPhpFunction((Function) element);
      }
      if (element instanceof PhpUse) {
        visitPhpUse((PhpUse) element);
      }

      // Returning before super.visitElement stops descent. Nothing inside a class or function
      // body, or inside any statement other than a GroupStatement, is compared.
      if (element instanceof PhpClass || element instanceof Function) return;
      if (element instanceof Statement && !(element instanceof GroupStatement)) return;
      super.visitElement(element);
    }

    public void visitPhpUse(PhpUse expression) {
      // Imports inside a class are left out. The key is the namespace name plus the name,
      // lowercased, and the second and later identical keys are reported.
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
      // Declarations under an Else or ElseIf ancestor are neither recorded nor compared.
      if (PsiTreeUtil.getParentOfType(clazz, Else.class) != null) {
        return;
      }
      if (PsiTreeUtil.getParentOfType(clazz, ElseIf.class) != null) {
        return;
      }

      String clazzName = clazz.getFQN();
      // A null FQN is ignored. A declaration without a name node is still recorded, but it can't
      // be reported.
      if (clazzName != null) {
        ASTNode nameNode = clazz.getNameNode();
        if (nameNode != null && classes.contains(clazzName.toLowerCase())) {
          createErrorAnnotation(holder, nameNode, "Class with same name already defined in this file");
        }
        else classes.add(clazzName.toLowerCase());
      }
    }

    /**
     * Follows the same rules as classes, with function names kept in their own set.
     */
    public void visitPhpFunction(Function function) {
      if (PsiTreeUtil.getParentOfType(function, Else.class) != null) {
        return;
      }
      if (PsiTreeUtil.getParentOfType(function, ElseIf.class) != null) {
        return;
      }

      String functionName = function.getFQN();
      if (functionName != null) {
        ASTNode nameNode = function.getNameNode();
        if (nameNode != null && functions.contains(functionName.toLowerCase())) {
          createErrorAnnotation(holder, nameNode, "Function with same name already defined in this file");
        }
        else functions.add(functionName.toLowerCase());
      }
    }
  }

  /**
   * Both overloads drop null targets silently, so callers can pass nodes that may be missing
   * straight through.
   */
  private static void createErrorAnnotation(AnnotationHolder holder, @Nullable ASTNode node, @NotNull String message) {
    if (node != null) holder.createErrorAnnotation(node, message);
  }
  private static void createErrorAnnotation(AnnotationHolder holder, @Nullable PsiElement e, @NotNull String message) {
    if (e != null) holder.createErrorAnnotation(e, message);
  }

  @Override
  public void visitPhpFunction(Function function) {
    final ASTNode nameNode = function.getNameNode();

    // An identity match with the EMPTY sentinel means the control flow was not built. The warning
    // goes on the name when there is one, otherwise on the whole function.
    if (function.getControlFlow().getInstructions() == PhpControlFlowImpl.EMPTY) {
      holder.createWarningAnnotation(nameNode != null ? nameNode.getPsi() : function, "Control flow is too big to analyse");
    }

    // Closures are neither coloured nor name-checked. A named function whose parent is a CLOSURE
    // expression is reported.
    if (!function.isClosure()) {
      highlightInfo(nameNode, PhpHighlightingData.FUNCTION);

      PsiElement parent = function.getParent();
      if (parent instanceof PhpExpression) {
        if (parent.getNode().getElementType() == PhpElementTypes.CLOSURE && nameNode != null) {
          createErrorAnnotation(holder, nameNode, "Anonymous function expected");
        }
      }
    }
  }

  @Override
  public void visitPhpMethod(Method method) {
    // A body means a direct GroupStatement child. The error fires when abstractness and body
    // disagree: a non-abstract method without a body, or an abstract one with a body. An interface
    // method with a body gets the more specific message.
    boolean hasBody = PsiTreeUtil.getChildOfType(method, GroupStatement.class) != null;
    final boolean isAbstract = method.isAbstract();

    final ASTNode nameNode = method.getNameNode();

    if (method.getControlFlow().getInstructions() == PhpControlFlowImpl.EMPTY) {
      holder.createWarningAnnotation(nameNode != null ? nameNode.getPsi() : method, "Control flow is too big to analyse");
    }

    highlightInfo(nameNode, PhpHighlightingData.FUNCTION);

    if ((!isAbstract && !hasBody || isAbstract && hasBody) && nameNode != null) {
      final PhpClass clazz = method.getContainingClass();
      if (clazz != null && clazz.isInterface() && hasBody) {
        createErrorAnnotation(holder, nameNode, "Interface method can't have body");
      }
      else {
        createErrorAnnotation(holder, nameNode, "Method should either have body or be abstract");
      }
    }
    // A trailing ; as the last child of a non-abstract method is reported separately, so a
    // bodiless non-abstract method ending in ; gets both errors.
    final PsiElement last = method.getLastChild();
    if (!method.isAbstract()) {
      if (last != null && ";".equals(last.getText())) {
        createErrorAnnotation(holder, last, "Method should not be finished with ';'");
      }
    }

    checkMemberModifiers(method, holder);
  }

  @Override
  public void visitPhpField(Field field) {
    PhpClass aClass = field.getContainingClass();
    // The assert states the precondition that every field has a containing class.
    assert aClass != null;
    // Constants in traits are reported. Non-constant fields are coloured static or instance
    // according to their modifier.
    if (field.isConstant()) {
      if (aClass.isTrait())
        createErrorAnnotation(holder, field, "Traits cannot have constants");
    } else {
      highlightInfo(field.getNameNode(), field.getModifier().isStatic() ? PhpHighlightingData.STATIC_FIELD : PhpHighlightingData.INSTANCE_FIELD);
    }

    PsiElement defaultValue = field.getDefaultValue();
    // Constants are coloured only when they have a value. Constants and field defaults follow
    // different value rules, both decided by PhpCodeValidationUtil.
    if (defaultValue != null) {
      if (field.isConstant()) {
        highlightInfo(field.getNameNode(), PhpHighlightingData.CONSTANT);
        if (!PhpCodeValidationUtil.isAllowedAsClassConstantValue(defaultValue)) {
          createErrorAnnotation(holder, defaultValue, "expression is not allowed as class constant value");
        }
      } else if (!PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(defaultValue)) {
        createErrorAnnotation(holder, defaultValue, "expression is not allowed as field default value");
      }
    }

    // Interface members skip the modifier check.
    if (!aClass.isInterface()) {
      checkMemberModifiers(field, holder);
    }
  }

  @Override
  public void visitPhpConstant(Constant constant) {
    // Constants created through define() are skipped; only const declarations are checked.
    if (!PhpWorkaroundUtil.isDefine(constant)) {
      String constantName = constant.getName();
      if (PhpLangUtil.isBuiltInConstant(constantName)) {
        createErrorAnnotation(holder, constant, "Cannot redeclare constant " + constantName);
      }
      highlightInfo(constant.getNameNode(), PhpHighlightingData.CONSTANT);

      PsiElement value = constant.getValue();
      if (value != null && !PhpCodeValidationUtil.isAllowedAsConstantValue(value)) {
        createErrorAnnotation(holder, value, "expression is not allowed as constant value");
      }

      // The const is not at top level if its nearest named ancestor is anything other than a
      // namespace, such as a function or class, or if it has any ControlStatement ancestor.
      PhpNamedElement parent = (PhpNamedElement)PhpPsiUtil.getParentByCondition(constant, true, PhpNamedElement.INSTANCEOF);
      if (parent != null && !(parent instanceof PhpNamespace) ||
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
    // Only a modifier list directly under CLASS_FIELDS is checked for abstract and final; other
    // lists go to the default handling.
    PsiElement parent = modifierList.getParent();
    ASTNode parentNode = parent.getNode();
    IElementType parentType = parentNode.getElementType();
    if (PhpElementTypes.CLASS_FIELDS == parentType) {
      checkFieldsModifiers(modifierList, holder);
    } else {
      super.visitPhpModifierList(modifierList);
    }

  }

  @Override
  public void visitPhpNewExpression(NewExpression expression) {
    ClassReference classReference = expression.getClassReference();
    PhpClass containingClass = (PhpClass)PsiTreeUtil.getParentOfType(expression, PhpClass.class);
    // new static is not checked here.
    if (classReference != null && !PhpLangUtil.equalsClassNames("static", classReference.getName())) {
      PsiElement resolvedElement = classReference.resolve();
      // A reference that resolves to a constructor is mapped to its containing class.
      if (resolvedElement instanceof Method) resolvedElement = ((Method) resolvedElement).getContainingClass();
      if (resolvedElement instanceof PhpClass) {
        PhpClass clazz = (PhpClass) resolvedElement;
        // Instantiating an interface, trait or abstract class is reported, but new self inside a
        // trait is accepted. Only the first matching case is reported.
        if (clazz.isInterface()) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.interface", clazz.getName()));
        } else if (clazz.isTrait() && !PhpLangUtil.equalsClassNames("self", classReference.getName())) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.trait", clazz.getName()));
        } else if (clazz.isAbstract()) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.abstract", clazz.getName()));
        }

        // The constructor's containing class may be an ancestor of clazz, and the access rules are
        // checked against that class. A private constructor requires the enclosing class to be
        // that class. A protected one also accepts an enclosing class above or below it in the
        // hierarchy. Example: A has a protected constructor and B extends A. new A inside B
        // passes, while new A outside any class is reported with the access and A's name.
        Method constructor = clazz.getConstructor();
        if (constructor != null) {
          clazz = constructor.getContainingClass();
          if (clazz != null) {
            boolean insideClass = containingClass != null && containingClass.equals(clazz);
            boolean insideClassHierarchy = containingClass != null && (PhpClassHierarchyUtils.isSuperClass(clazz, containingClass, false) || PhpClassHierarchyUtils.isSuperClass(containingClass, clazz, false));
            Access access = constructor.getAccess();
            if (!insideClass && access.isPrivate() || (!insideClassHierarchy && !insideClass && access.isProtected())) {
              String name = constructor.getContainingClass().getName();
              createErrorAnnotation(holder, expression, "Call to " + access + " " + name + "::__construct() from invalid context");
            }
          }
        }
      }
    }
  }

  @Override
  public void visitPhpThrow(PhpThrow throwStatement) {
    // Only typed arguments are checked; anything else passes.
    PsiElement argument = throwStatement.getArgument();
    if (argument instanceof PhpTypedElement) {
      if (!isCouldBeDerivedFromException(throwStatement.getProject(), (PhpTypedElement)argument)) {
        createErrorAnnotation(holder, argument, PhpBundle.message("inspection.wrong.exception.type.problem.throw"));
      }
    }
  }

  @Override
  public void visitPhpCatch(Catch phpCatch) {
    ClassReference exceptionType = phpCatch.getExceptionType();
    if (exceptionType != null) {
      if (!isCouldBeDerivedFromException(phpCatch.getProject(), exceptionType)) {
        // A catch type that can't be an exception only gets a warning, whereas a wrong throw
        // argument is an error.
        holder.createWarningAnnotation(exceptionType, PhpBundle.message("inspection.wrong.exception.type.problem.catch"));
      }
    }
  }

  @Override
  public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
    // Each PSI child of the literal is checked. Plain variables without inner PSI children are
    // accepted, as are children that wrap a variable, an array access or a nested string literal.
    for (PhpPsiElement psiChild = expression.getFirstPsiChild(); psiChild != null; psiChild = psiChild.getNextPsiSibling()) {
      IElementType type = psiChild.getFirstChild().getNode().getElementType();
      if (psiChild instanceof Variable) {
        if(psiChild.getFirstPsiChild() == null) {
          continue;
        }
      }
      if (psiChild.getFirstPsiChild() instanceof Variable || psiChild.getFirstPsiChild() instanceof ArrayAccessExpression || psiChild.getFirstPsiChild() instanceof StringLiteralExpression) {
        continue;
      }
      // A child whose first token is neither DOLLAR_LBRACE nor a variable token is accepted when
      // it wraps a field, method or function reference. Any child not accepted by now is reported.
      if (!PhpTokenTypes.DOLLAR_LBRACE.equals(type) && !PhpStubElementTypes.VARIABLE.equals(type) &&
          (psiChild.getFirstPsiChild() instanceof FieldReference || psiChild.getFirstPsiChild() instanceof MethodReference || psiChild.getFirstPsiChild() instanceof FunctionReference)) {
        continue;
      }
      createErrorAnnotation(holder, psiChild, "Only simple expressions are allowed");
    }

    // For a heredoc whose last child is HEREDOC_END, offset is the first position after the
    // literal. A leaf starting with a newline must begin at offset or one character later.
    // Otherwise the end marker is reported, including at end of file where no leaf exists.
    // Example: EOT; followed by a line break finds ; at offset and the newline at offset + 1.
    if (expression.isHeredoc()) {
      if (expression.getLastChild().getNode().getElementType() == PhpTokenTypes.HEREDOC_END) {
        int offset = expression.getTextOffset() + expression.getTextLength();
        FileASTNode node = expression.getContainingFile().getNode();
        ASTNode element = node.findLeafElementAt(offset);
        if (element == null || element.getChars().charAt(0) != '\n') {
          element = node.findLeafElementAt(offset + 1);
          if (element == null || element.getChars().charAt(0) != '\n') {
            createErrorAnnotation(holder, expression.getLastChild(), "Newline expected immediately after HEREDOC_END");
          }
        }
      }
    }
    super.visitPhpStringLiteralExpression(expression);
  }

  @Override
  public void visitPhpGotoLabel(PhpGotoLabel label) {
    ASTNode nameNode = label.getNameNode();
    if (nameNode != null) {
      // Goto label names get their own colouring and no description.
      Annotation builder = holder.createInfoAnnotation(nameNode, null);
      builder.setTextAttributes(PhpHighlightingData.GOTO_LABEL);
    }
  }

  /**
   * Returns true when the completed type converts to Exception. Otherwise it still returns true if
   * any non-primitive component is an unindexed class or an interface. Example: a completed type
   * of int alone has no non-primitive component, so it returns false and the throw is reported.
   */
  public static boolean isCouldBeDerivedFromException(@NotNull Project project, @NotNull PhpTypedElement typedElement) {
    PhpType completedType = PhpRefactoringUtil.getCompletedType(typedElement, project);
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    if (!PhpType.EXCEPTION.isConvertibleFrom(completedType, phpIndex)) {
      for (String type : completedType.getTypes()) {
        if (!PhpType.isPrimitiveType(type)) {
          if (phpIndex.getClassesByFQN(type).isEmpty()) {
            return true; // unknown class/interface
          }
          else if (!phpIndex.getInterfacesByFQN(type).isEmpty()) {
            return true; // can be interface
          }
        }
      }
      return false;
    }
    else {
      return true;
    }
  }

  @Override
  public void visitPhpParameter(Parameter parameter) {
    PsiElement defaultValue = parameter.getDefaultValue();
    if (defaultValue != null) {
      // A variadic parameter with a default is reported, and the default is also validated on its
      // own, so one default can get both errors.
      if (parameter.isVariadic()) {
        createErrorAnnotation(holder, defaultValue, "Variadic parameter cannot have a default value");
      }
      if (!PhpCodeValidationUtil.isAllowedAsParameterDefaultValue(defaultValue)) {
        createErrorAnnotation(holder, defaultValue, "expression is not allowed as parameter default value");
      }
    }
    if (parameter.isVariadic()) {
      // Any following PSI sibling means the variadic parameter is not the last one.
      if (parameter.getNextPsiSibling() != null) {
        createErrorAnnotation(holder, parameter, "Only the last parameter can be variadic");
      }
    }
    highlightInfo(parameter.getNameNode(), PhpHighlightingData.PARAMETER);
  }

  /**
   * With no argument the level is 1. If toInt gives null because it can't read the argument as a
   * number, the search uses level 1 and the message says "any". Example: break 2 inside a single
   * loop finds no loop two levels up and is reported with 2.
   */
  private static void checkBreakOrContinue(StatementWithArgument breakOrContinue, AnnotationHolder holder) {
    PsiElement argument = breakOrContinue.getArgument();
    Integer arg;
    if (argument == null) {
      arg = 1;
    } else {
      arg = PhpCodeInsightUtil.toInt(argument);
    }
    Statement loopStatement;
    if (arg != null) {
      loopStatement = PhpPsiUtil.getLoopStatement(breakOrContinue, arg);
    } else {
      loopStatement = PhpPsiUtil.getLoopStatement(breakOrContinue, 1);
    }
    if ((loopStatement == null)) {
      createErrorAnnotation(holder, breakOrContinue, PhpBundle.message("annotator.cannot.break.continue", arg != null ? arg : "any"));
    }
  }

  /**
   * For a method the modifier list is its first PSI child, while fields use the first child of
   * their parent declaration. Modifier tokens are counted in source order, and each rule is
   * reported at the token where it first fails.
   */
  private static void checkMemberModifiers(PhpClassMember member, AnnotationHolder holder) {
    PsiElement modifierList = (member instanceof Method) ? member.getFirstPsiChild() : member.getParent().getFirstChild();

    ASTNode[] nodes = modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS);
    int staticMod = 0;
    int visibilityMod = 0;
    int abstractnessMod = 0;
    int finalityMod = 0;
    for (final ASTNode node : nodes) {
      // Fetched for each token, but this is the member's resolved modifier, so the private and
      // public tests see every token, not only those counted so far.
      final PhpModifier modifier = member.getModifier();
      IElementType type = node.getElementType();
      if (type == PhpTokenTypes.kwSTATIC) {
        staticMod++;
      } else if (type == PhpTokenTypes.kwABSTACT) {
        // abstract after final, or abstract on a private member, is reported.
        if (finalityMod > 0 || modifier.isPrivate()) {
          createErrorAnnotation(holder, node.getPsi(), "Abstract modifier is not allowed here");
        }
        if (member instanceof Method) {
          // For methods, the processor reports an inherited abstract method from a non-interface
          // class and returns false on the first super member it sees. abstractnessMod grows only
          // when processSuperMembers returns true.
          boolean result = PhpClassHierarchyUtils.processSuperMembers(member, new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
            public boolean process(PhpClassMember superMember, PhpClass subClass, PhpClass baseClass) {
              Method superMethod = (Method) superMember;
              if (superMethod.isAbstract() && !superMethod.getContainingClass().isInterface())
                createErrorAnnotation(holder, node.getPsi(), "Can't inherit abstract function");
              return false;
            }
          });
          if (result) abstractnessMod++;
        }
      } else if (type == PhpTokenTypes.kwFINAL) {
        // final after abstract is reported; abstract after final is caught in the branch above.
        if (abstractnessMod > 0) {
          createErrorAnnotation(holder, node.getPsi(), "Final modifier is not allowed here");
        }
        finalityMod++;
      } else if (PhpTokenTypes.tsVISIBILITY_MODIFIERS.contains(type)) {
        visibilityMod++;
      }

      // Checked after every token. In an interface, abstract, final or a non-public visibility is
      // reported; otherwise a second token of the same kind is reported. Example: public public
      // function f() reports the second public, where visibilityMod reaches 2.
      PhpClass containingClass = member.getContainingClass();
      if (containingClass != null && containingClass.isInterface() && (abstractnessMod > 0 || finalityMod > 0 || (visibilityMod > 0 && !modifier.isPublic()))) {
        createErrorAnnotation(holder, node.getPsi(), "Access type for interface member must be omitted");
      } else if (staticMod > 1 || abstractnessMod > 1 || finalityMod > 1 || visibilityMod > 1) {
        createErrorAnnotation(holder, node.getPsi(), "Multiple modifiers are not allowed");
      }
    }
  }

  /**
   * Only the first abstract token and the first final token in a CLASS_FIELDS modifier list are
   * reported.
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

  /**
   * An exact, case-sensitive lookup against the predefined function names from
   * PhpCompletionContributor.
   */
  private static final boolean isPredefined(String name) {
    return ourPredefinedSymbols.contains(name);
  }

  private static Set<String> ourPredefinedSymbols = new THashSet<String>(Arrays.asList(PhpCompletionContributor.predefinedFunctions));

  /**
   * A null list and unresolved references pass. Each resolved reference whose interface flag
   * differs from expectingInterfaces is reported with the matching message.
   */
  private void checkClassRefsOfAppropriateType(boolean expectingInterfaces, @Nullable List<ClassReference> referenceElements) {
    if (referenceElements == null) return;
    for (ClassReference classRef : referenceElements) {
      PsiElement element = classRef.resolve();
      if (element instanceof PhpClass && ((PhpClass) element).isInterface() != expectingInterfaces) {
        createErrorAnnotation(holder, classRef, PhpBundle.message(expectingInterfaces ? "php.annotator.expecting.interface"
                                                                                      : "php.annotator.expecting.class"));
      }
    }
  }

  @Override
  public void visitPhpYield(PhpYield element) {
    // Any enclosing Function allows yield; only yield with no Function ancestor is reported.
    if (PhpPsiUtil.getParentByCondition(element, Function.INSTANCEOF) == null) {
      createErrorAnnotation(holder, element, "The 'yield' expression can only be used inside a function");
    }
  }

  /**
   * Null nodes are ignored, so callers can pass name nodes directly.
   */
  void highlightInfo(@Nullable ASTNode node, TextAttributesKey textAttributeKey) {
    if (node == null) return;
    String description = isUnitTestMode ? textAttributeKey.getExternalName(): null;
    Annotation builder = holder.createInfoAnnotation(node, description);
    builder.setTextAttributes(textAttributeKey);
  }

  /**
   * Finds duplicate goto labels per scope. Each method or function other than the root gets its
   * own walker with a fresh label set, so a label inside a function doesn't clash with the same
   * label outside it or in another function.
   */
  private class PhpLabelDuplicateCheckerVisitor extends PsiRecursiveElementWalkingVisitor {

    final Set<String> labels = new THashSet<String>();
    private final PsiElement myRoot;

    public PhpLabelDuplicateCheckerVisitor(PsiElement root) {myRoot = root;}

    @Override
    public void visitElement(PsiElement element) {
      // Method is tested before Function. Each case goes to the walker's own method instead of
      // descending here.
      if (element instanceof Method) {
        visitPhpMethod((Method) element);
      } else if (element instanceof Function) {
        visitPhpFunction((Function) element);
      } else if (element instanceof PhpGotoLabel) {
        visitPhpGotoLabel((PhpGotoLabel) element);
      } else {
        super.visitElement(element);
      }
    }

    /**
     * The root element is descended normally. Any other function or method starts a new walker
     * rooted at it, and this walker does not descend into it.
     */
    private void checkScope(PsiElement element) {
      if (element != myRoot) {
        element.accept(new PhpLabelDuplicateCheckerVisitor(element));
      } else super.visitElement(element);
    }

    public void visitPhpMethod(Method method) {
      checkScope(method);
    }

    public void visitPhpFunction(Function function) {
      checkScope(function);
    }

    /**
     * Names are compared as written, and the second and later labels with the same name are
     * reported.
     */
    public void visitPhpGotoLabel(PhpGotoLabel label) {
      String labelName = label.getName();
      if (labels.contains(labelName)) {
        createErrorAnnotation(holder, label, "Label with same name already defined in current scope");
      } else labels.add(labelName);
    }
  }
}
