/*
 * Reports PHP language errors, warnings and info-level highlighting for PSI elements into the
 * single AnnotationHolder passed to the constructor. Most visit methods inspect one kind of
 * element and either colour a name through highlightInfo or report a problem through the
 * createErrorAnnotation overloads, which ignore null targets. Visiting a file also runs two nested
 * recursive walkers: one collects class, function and use names to flag duplicates in that file,
 * the other collects goto labels per function scope. The holder is the only state shared across
 * visits; the class-level checks keep their name sets inside anonymous processors created per
 * visit.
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
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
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

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAnnotatorVisitor extends PhpElementVisitor {
  private final AnnotationHolder holder;
  /**
   * Read once when the class loads; highlightInfo uses it to attach the text attribute key's
   * external name as the annotation description, so tests can see which highlight was applied.
   */
  private static final boolean isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();

  public PhpAnnotatorVisitor(AnnotationHolder holder) {this.holder = holder;}

  /**
   * Checks the namespace itself and its direct neighbours: code that sits beside a namespace
   * declaration without being inside one is reported.
   */
  @Override
  public void visitPhpNamespace(PhpNamespace namespace) {
    // A FQN of a single backslash denotes the global namespace, which must use braces; the error
    // lands on the first child, which is where the declaration begins.
    if ("\\".equals(namespace.getFQN()) && !namespace.isBraced()) {
      final PsiElement firstChild = namespace.getFirstChild();
      if (firstChild != null) {
        createErrorAnnotation(holder, firstChild, "Global namespace should use braced syntax");
      }
    }

    // A preceding sibling is accepted only if it is another namespace, a doc comment, a declare
    // statement or an HTML block; anything else is treated as global code and reported on that
    // sibling.
    final PhpPsiElement prevPsiSibling = namespace.getPrevPsiSibling();
    if (prevPsiSibling != null) {
      if (!(prevPsiSibling instanceof PhpNamespace) &&
          !(prevPsiSibling instanceof PhpDocComment) &&
          !PhpPsiUtil.isOfType(prevPsiSibling, PhpElementTypes.DECLARE) &&
          !PhpPsiUtil.isOfType(prevPsiSibling, PhpElementTypes.HTML)) {
        createErrorAnnotation(holder, prevPsiSibling, "Global code should be enclosed in global namespace declaration");
      }
    }

    // The following side is stricter than the preceding side: declare statements and HTML blocks
    // are not exempted here, only namespaces and doc comments.
    final PhpPsiElement nextPsiSibling = namespace.getNextPsiSibling();
    if (nextPsiSibling != null) {
      if (!(nextPsiSibling instanceof PhpNamespace) && !(nextPsiSibling instanceof PhpDocComment)) {
        createErrorAnnotation(holder, nextPsiSibling, "Global code should be enclosed in global namespace declaration");
      }
    }
  }

  @Override
  public void visitPhpStaticStatement(PhpStaticStatement staticStatement) {
    // Every variable in a static declaration is checked; a declaration with no initializer has a
    // null value and is skipped.
    for (AssignmentExpression expression : staticStatement.getDeclarations()) {
      final PhpPsiElement value = expression.getValue();
      if (value != null && !PhpCodeValidationUtil.isAllowedAsStaticValue(value)) {
        createErrorAnnotation(holder, value, "expression is not allowed as static initializer");
      }
    }
  }

  @Override
  public void visitPhpAssignmentExpression(AssignmentExpression expr) {
    // Only a plain Variable target is checked, so $this->x = 1 passes while $this = 1 is reported;
    // the name comparison goes through PhpLangUtil.equalsVariableNames rather than String.equals.
    final PsiElement element = expr.getVariable();
    if (element instanceof Variable && PhpLangUtil.equalsVariableNames("this", ((Variable)element).getName())) {
      createErrorAnnotation(holder, element, PhpBundle.message("this.reassignment.is.not.allowed"));
    }
  }

  @Override
  public void visitPhpExpression(PhpExpression expression) {
    // Only number literals whose first token is an octal integer are checked; the digit search
    // runs over the whole literal text, so 0127 passes and 0128 is reported.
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

  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
    // The empty-index check applies when the index is missing or has no text; the comparison with
    // getValue keeps an expression whose index and value are the same element (including both
    // null) out of the check.
    final PsiElement index = expression.getIndex();
    if (index != expression.getValue() && (index == null || index.getTextLength() == 0)) {
      final PsiElement parent = expression.getParent();
      // Inside these parents an empty index is accepted outright, for example the inner $a[] that
      // is the base of $a[][] or an element of a list assignment.
      if (parent instanceof ArrayAccessExpression ||
          parent instanceof MultiassignmentExpression ||
          parent instanceof ParameterList ||
          parent instanceof FieldReference
          ) {
        return;
      }

      if (parent instanceof AssignmentExpression) {

        // top-most assignment can be []
        // $a[][] = 1;
        AssignmentExpression assignmentExpression = (AssignmentExpression)parent;
        if (assignmentExpression.getVariable() == expression) {
          return;
        }
        // []=[]
        else if (assignmentExpression.getValue() == expression) {
          final PsiElement parentOfParent = parent.getParent();
          if (parentOfParent instanceof AssignmentExpression && ((AssignmentExpression)parentOfParent).getVariable() == parent) {
            return;
          }
        }

        // Assignments by reference also accept an empty index on either side.
        if (PhpWorkaroundUtil.isAssignByReference(assignmentExpression)) {
          return;
        }
      }
      // Every remaining empty-index access is treated as a read.
      createErrorAnnotation(holder, expression, "Cannot use [] for reading");
    }
  }


  @Override
  public void visitPhpUnaryExpression(UnaryExpression expr) {

    // Only clone expressions are checked; the operand's type is globally resolved first, and
    // undefined or partially unknown types produce no error, so only fully known types can trigger
    // the report.
    ASTNode node = expr.getNode();
    if (node != null && node.getElementType() == PhpElementTypes.CLONE_EXPRESSION) {
      PhpPsiElement value = expr.getValue();
      if (value instanceof PhpTypedElement) {
        PhpType phpType = ((PhpTypedElement)value).getType().global(expr.getProject());

        if (!phpType.isUndefined() && !phpType.hasUnknown() && !methodCloneCanBeCalled(expr, phpType)) {

          createErrorAnnotation(holder, value, "Call to method __clone from invalid context");
        }
      }
    }
  }

  /**
   * Returns true as soon as any one type in the union permits cloning, and false only when no type
   * does. Null, mixed and callable types permit it immediately; primitive non-object types such as
   * \int are skipped without deciding. Example: "\Foo|\null" returns true because of \null, while
   * "\int|\Foo", where Foo's __clone is private and the clone happens outside Foo, returns false.
   */
  private static boolean methodCloneCanBeCalled(UnaryExpression expr, PhpType phpType) {
    for (String type : phpType.getTypes()) {
      if (!PhpType.isNull(type) && !PhpType.isMixedType(type) && !PhpType.isCallableType(type)) {
        if (!PhpType.isPrimitiveType(type) || PhpType.isObject(StringUtil.toLowerCase(type))) {
          Collection<PhpClass> classes = PhpIndex.getInstance(expr.getProject()).getClassesByFQN(type);
          if (classes.isEmpty()) {
            // unresolved built-in class
            return true;
          }
          // Several classes may share one FQN; any of them with no __clone or a public __clone
          // makes the clone allowed.
          for (PhpClass clazz : classes) {
            Method clone = clazz.findMethodByName("__clone");
            PhpModifier.Access access = clone == null ? null : clone.getAccess();
            if (clone == null || access == PhpModifier.Access.PUBLIC) {
              return true;
            }
            else {
              // For a non-public __clone the caller is the nearest enclosing class of the clone
              // expression; code outside any class never passes. The same class passes, and for
              // protected access PhpType.findSuper over the type and caller names must succeed.
              PsiElement callerClass = PhpPsiUtil.getParentByCondition(expr, false, PhpClass.INSTANCEOF);
              String caller = callerClass == null ? null : ((PhpClass)callerClass).getFQN();

              if (caller != null &&
                  (PhpLangUtil.equalsClassNames(caller, type) ||
                   (access == PhpModifier.Access.PROTECTED &&
                    PhpType.findSuper(type, caller, PhpIndex.getInstance(expr.getProject())))
                  )
                 ) {
                return true;
              }
            }
          }
        }
      }
      else {
        return true;
      }
    }
    return false;
  }


  @Override
  public void visitPhpBinaryExpression(BinaryExpression expression) {
    // Only instanceof is checked: a right operand carrying a parameter list is a call and is
    // rejected, a class reference is coloured as a class, and a literal left operand is rejected.
    if (expression.getOperationType() == PhpTokenTypes.kwINSTANCEOF) {
      final PsiElement rightOperand = expression.getRightOperand();
      if (rightOperand != null) {
        if (isFunction(rightOperand)) {
          createErrorAnnotation(holder, rightOperand, "Function call is not allowed here");
        }
        else if (PhpPsiUtil.isOfType(rightOperand, PhpElementTypes.CLASS_REFERENCE)) {
          highlightInfo(rightOperand.getNode(), PhpHighlightingData.CLASS);
        }
      }
      final PsiElement leftOperand = expression.getLeftOperand();
      if (isConstant(leftOperand)) {
        createErrorAnnotation(holder, leftOperand, "Instanceof expects an object instance, constant given");
      }
    }
  }

  /**
   * True for the constants null, true and false, for string literals and for number literals; any
   * other constant reference, such as a user-defined constant, returns false.
   */
  private static boolean isConstant(@Nullable final PsiElement element) {
    if (element instanceof ConstantReference) {
      ConstantReference reference = (ConstantReference)element;
      return PhpLangUtil.isNull(reference) || PhpLangUtil.isTrue(reference) || PhpLangUtil.isFalse(reference);
    }
    return element instanceof StringLiteralExpression || PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER);
  }

  /**
   * Scans direct children only, so $x instanceof foo() is detected through its parameter list,
   * while a deeper nested call is not seen.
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
    // A compound assignment such as $this .= 'x' is routed through the same $this reassignment
    // check.
    visitPhpAssignmentExpression(expression);
  }

  @Override
  public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
    // Only targets that are plain Variable elements are checked; nested or array targets in the
    // list are skipped.
    final List<PhpPsiElement> variables = multiassignmentExpression.getVariables();
    for (PhpPsiElement expression : variables) {
      if (expression instanceof Variable) {
        final Variable variable = (Variable)expression;
        if (PhpLangUtil.equalsVariableNames("this", variable.getName())) {
          createErrorAnnotation(holder, variable, PhpBundle.message("this.reassignment.is.not.allowed"));
        }
      }
    }
  }

  @Override
  public void visitPhpVariable(Variable variable) {
    // A variable variable such as $$name gets an info annotation with its own colour and is not
    // compared with parameters.
    if (VariableImpl.isVariableVariable(variable)) {
      //noinspection ConstantConditions
      holder
        .createInfoAnnotation(variable, PhpBundle.message("annotation.variable.variable"))
        .setTextAttributes(PhpHighlightingData.VAR_VAR);
    }
    else {
      // Only the nearest enclosing function is consulted, so inside a closure a variable is
      // coloured as a parameter only when it matches one of the closure's own parameters; the loop
      // stops at the first match.
      final Function fun = (Function)PhpPsiUtil.getParentByCondition(variable, Function.INSTANCEOF);
      if (fun != null) {
        for (Parameter parameter : fun.getParameters()) {
          if (PhpLangUtil.equalsVariableNames(parameter.getNameCS(), variable.getNameCS())) {
            highlightInfo(variable.getNameNode(), PhpHighlightingData.PARAMETER);
            break;
          }
        }
      }
    }

    // $this is reported when the nearest enclosing Method is static; outside any method nothing is
    // reported here.
    if (PhpLangUtil.equalsVariableNames("this", variable.getName())) {
      final Method method = (Method)PsiTreeUtil.getParentOfType(variable, Method.class);
      if (method != null && method.isStatic()) {
        createErrorAnnotation(holder, variable.getNameNode(), "$this is not accessible in static context");
      }
    }
  }

  @Override
  public void visitPhpFunctionCall(FunctionReference reference) {
    // The base visitor runs first, and then the callee is checked or coloured, and the argument
    // list is validated.
    super.visitPhpFunctionCall(reference);

    // An empty name means the callee is an expression, as in $f(); only a Variable callee is
    // type-checked.
    if (StringUtil.isEmpty(reference.getName())) {
      PhpPsiElement name = reference.getFirstPsiChild();
      if (name instanceof Variable) {
        PhpType type = ((Variable)name).getType().global(name.getProject());
        final Set<String> types = type.filterUnknown().getTypes();
        // Unknown parts are filtered out, and types containing mixed, string or callable are
        // accepted without lookup; an empty remaining set also means no check.
        if (!types.isEmpty() && !types.contains("\\mixed") && !types.contains("\\string") && !types.contains("\\callable")) {
          // Classes found for every type name go into a set so that the same class is inspected
          // once even when it appears under several names.
          final Collection<PhpClass> candidates = new THashSet<PhpClass>();
          for (String s : types) {
            candidates.addAll(PhpIndex.getInstance(reference.getProject()).getAnyByFQN(s));
          }
          for (PhpClass phpClass : candidates) {
            Method invoke = phpClass.findMethodByName("__invoke");
            if (invoke != null) {
              PhpClass containingClass = invoke.getContainingClass();
              // an __invoke coming from the object stub doesn't make the class callable
              if (containingClass != null && !PhpLangUtil.isObject(containingClass)) {
                // A class with a real __invoke makes the call valid; this early return also skips
                // the argument-unpacking check at the end of this method.
                return;
              }
            }
          }
          // No candidate class defines __invoke outside the object stub, so the error names the
          // resolved type, for example "currently \Foo".
          createErrorAnnotation(holder, name, "Function name must be callable -  a string, Closure or class implementing __invoke, currently " + type.toStringResolved());
        }
      }
    }
    else {
      ASTNode nameNode = reference.getNameNode();
      if (nameNode != null) {
        highlightInfo(nameNode, PhpHighlightingData.FUNCTION_CALL);
      }
    }
    checkCallParamList(reference);
  }

  /**
   * Once an unpacked argument (one preceded directly by the variadic token) is seen, every later
   * positional argument is reported. lastUnpacked starts at Integer.MAX_VALUE so that nothing is
   * reported before the first unpacking. Example f(...$a, $b, ...$c): at index 0 lastUnpacked
   * becomes 0; at index 1, 0 < 1 reports $b; at index 2 lastUnpacked becomes 2 and 2 < 2 is false,
   * so ...$c is not reported.
   */
  private void checkCallParamList(FunctionReference reference) {
    PsiElement[] callParams = reference.getParameters();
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
    // The constant name is coloured first; checkAccessModifiers then reports visibility problems
    // on that same name node.
    final ASTNode constantNameNode = reference.getNameNode();
    highlightInfo(constantNameNode, PhpHighlightingData.CONSTANT);
    checkAccessModifiers(reference);
  }

  @Override
  public void visitPhpFieldReference(FieldReference reference) {
    // Access and static-nesting checks run before the reference is resolved here for colouring and
    // for the read/write checks on documented magic properties.
    checkAccessModifiers(reference);
    checkStaticReferenceAccess(reference);

    PsiElement target = reference.resolve();

    final ASTNode nameNode = reference.getNameNode();
    if (nameNode != null) {
      // A target that is a doc element (a documented magic property) is coloured as magic member
      // access instead of as a real field.
      if (target instanceof PhpDocPsiElement) {
        highlightInfo(nameNode, PhpHighlightingData.MAGIC_MEMBER_ACCESS);
      }
      else {
        final PsiElement parent = nameNode.getPsi().getParent();
        // A name that is itself a variable variable, as in $o->$$name, keeps the variable-variable
        // colouring and does not get a field colour.
        if (!(parent instanceof Variable) || !VariableImpl.isVariableVariable((Variable)parent)) {
          highlightInfo(nameNode, reference.getReferenceType().isStatic() ? PhpHighlightingData.STATIC_FIELD : PhpHighlightingData.INSTANCE_FIELD);
        }
      }
    }

    if (target instanceof PhpDocProperty) {
      PsiElement parent = reference.getParent();
      // The tag name of the doc property's parent decides the rule: @property-read forbids writes
      // and @property-write forbids reads.
      CharSequence nameCS = ((PhpDocTag)target.getParent()).getNameCS();
      if (nameCS.equals("@property-read")) {
        // A read-only property counts as written when it is the base of an array element that is
        // being assigned ($o->p[] = 1), the direct target of an assignment, or the operand of a
        // postfix unary operator.
        if ((parent instanceof ArrayAccessExpression &&
             parent.getParent() instanceof AssignmentExpression &&
             ((AssignmentExpression)parent.getParent()).getVariable() == reference.getParent()) ||
            (parent instanceof AssignmentExpression &&
             ((AssignmentExpression)parent).getVariable() == reference) ||
            (parent instanceof UnaryExpression &&
             PhpTokenTypes.tsUNARY_POSTFIX_OPS.contains(PsiUtilCore.getElementType(((UnaryExpression)parent).getOperation())))) {
          // Access through $this is exempt, so the declaring class may still modify its own
          // read-only property.
          if (isFieldAccessLocal(reference)) {
            return;
          }
          createErrorAnnotation(holder, reference, "@property-read");
        }
      }
      else if (nameCS.equals("@property-write")) {
        // Precedence makes this !(plain assignment target) || compound assignment: echo $o->p and
        // $o->p .= 'x' are reported, while $o->p = 1 is not, because a compound assignment also
        // reads the value.
        if (!(parent instanceof AssignmentExpression &&
              ((AssignmentExpression)parent).getVariable() == reference)
            || parent instanceof SelfAssignmentExpression) {
          if (isFieldAccessLocal(reference)) {
            return;
          }
          createErrorAnnotation(holder, reference, "@property-write");
        }
      }
    }

  }

  /**
   * True only when the object expression is a Variable and "this".equals holds for its name as
   * returned by getNameCS.
   */
  private static boolean isFieldAccessLocal(FieldReference reference) {
    PhpExpression classReference = reference.getClassReference();
    if (classReference instanceof Variable && "this".equals(((Variable)classReference).getNameCS())) {
      return true;
    }
    return false;
  }

  @Override
  public void visitPhpMethodReference(MethodReference reference) {
    // The method name is coloured before any check, so even a reported __clone call keeps its
    // colouring.
    highlightInfo(reference.getNameNode(), reference.isStatic() ?
                                           PhpHighlightingData.STATIC_METHOD_CALL :
                                           PhpHighlightingData.INSTANCE_METHOD_CALL);


    // A direct __clone call is rejected unless it goes through parent::; the method then returns
    // early and skips the access, static-nesting and argument checks.
    if (PhpLangUtil.equalsFunctionNames("__clone", reference.getNameCS())) {
      PhpExpression classReference = reference.getClassReference();
      if (classReference != null && !PhpLangUtil.equalsClassNames("parent", classReference.getName())) {
        final ASTNode nameNode = reference.getNameNode();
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
   * Only the direct parent is examined: when this reference is nested straight inside a static
   * member reference, the error is placed on that parent, not on this reference.
   */
  private void checkStaticReferenceAccess(final MemberReference reference) {
    final PsiElement parent = reference.getParent();
    if (parent instanceof MemberReference) {
      if (((MemberReference)parent).getReferenceType().isStatic()) {
        createErrorAnnotation(holder, parent, "Incorrect access to static class member");
      }
    }
  }

  /**
   * Finds the member a qualified reference resolves to and decides whether its private or
   * protected access is violated from the nearest enclosing class. A violation becomes a warning
   * when a matching magic method (__call, __callStatic, __get or __set) could handle the access
   * instead, and an error otherwise. Unqualified references, unresolved targets and non-member
   * targets end early.
   */
  private void checkAccessModifiers(MemberReference reference) {

    PhpClass current = (PhpClass)PsiTreeUtil.getParentOfType(reference, PhpClass.class);
    final ASTNode nameNode = reference.getNameNode();
    if (nameNode == null) {
      return;
    }

    final PhpExpression classReference = reference.getClassReference();
    if (classReference == null) {
      return;
    }

    PsiElement element = reference.resolve();
    // Doc elements are coloured as magic member access here; because they are not PhpClassMember,
    // the check stops right after.
    if (element instanceof PhpDocPsiElement) {
      highlightInfo(reference.getNameNode(), PhpHighlightingData.MAGIC_MEMBER_ACCESS);
    }
    if (!(element instanceof PhpClassMember)) {
      return;
    }
    final PhpClass declaringClass = ((PhpClassMember)element).getContainingClass();

    final PhpModifier.Access access = ((PhpElementWithModifier)element).getModifier().getAccess();
    boolean highlight = false;

    // Outside any class, every non-public member is flagged, unless the first declaration of $this
    // is a PHPDoc variable whose type resolves. That class then stands in as the current class,
    // and the flag is cleared so the checks below decide.
    if (current == null) {
      highlight = access != PhpModifier.Access.PUBLIC;
      if(highlight){
        final PhpNamedElement thisDeclaration = ContainerUtil
          .getFirstItem(VariableImpl.collectDeclarations(reference, false, "this"));
        if(thisDeclaration instanceof PhpDocVariable){
          final PhpDocType typeRef = PhpPsiUtil.getChildByCondition(thisDeclaration.getParent(), PhpDocType.INSTANCEOF);
          if(typeRef != null){
            current = (PhpClass) typeRef.resolve();
            highlight = false;
          }
        }
      }
    }

    // Nothing is checked when the reference sits inside the declaring class itself or either class
    // is unknown.
    if (current != null && declaringClass != null && current != declaringClass) {
      if (access == PhpModifier.Access.PRIVATE) {
        // Private access between different classes is tolerated only when each side is a trait or
        // is related to the other through PhpClassHierarchyUtils.isMyTrait; otherwise it is
        // flagged.
        if ((current.isTrait() || PhpClassHierarchyUtils.isMyTrait(current, declaringClass, null)) &&
            (declaringClass.isTrait() || PhpClassHierarchyUtils.isMyTrait(declaringClass, current, null))) {
          // could be at the same time '__callStatic' and 'static::privateMethod()'
        }
        else {
          highlight = true;
        }
      }
      else if (access == PhpModifier.Access.PROTECTED) {
        if (!declaringClass.isTrait() && !PhpClassHierarchyUtils.isMyTrait(declaringClass, current, null)) {
          // Protected access passes when isSuperClass(declaringClass, current) holds; otherwise
          // the superclasses of current are walked, skipping the helper object stub and stopping
          // at the first hit, to look for one that isSuperClass relates to declaringClass, which
          // also clears the flag.
          highlight = !PhpClassHierarchyUtils.isSuperClass(declaringClass, current, true);
          if (highlight) {
            final boolean[] commonSuper = {false};
            PhpClassHierarchyUtils.processSuperClasses(current, true, true, new Processor<PhpClass>() {
              @Override
              public boolean process(PhpClass aClass) {
                if (PhpLangUtil.equalsClassNames("\\___PHPSTORM_HELPERS\\object", aClass.getFQN())) {
                  return true;
                }
                commonSuper[0] = PhpClassHierarchyUtils.isSuperClass(aClass, declaringClass, true);
                return !commonSuper[0];
              }
            });
            highlight = !commonSuper[0];
          }
        }
        else {
          // could be at the same time '__callStatic' and 'static::protectedMethod()'
        }
      }
    }

    if (highlight) {
      // The magic method matching the access kind: __callStatic or __call for method references,
      // __set or __get for field writes and reads, and null for class constants, which no magic
      // method can match.
      final String magicName = reference instanceof MethodReference ? (reference.isStatic() ? "__callStatic" : "__call") :
                               reference instanceof FieldReference ? (((FieldReference)reference).isWriteAccess() ? "__set" : "__get")
                                                                   : null;
      boolean hasMagic = declaringClass != null &&
                         PhpCodeInsightUtil.hasMagicMethod(declaringClass.getType(),
                                                           PhpIndex.getInstance(element.getProject()), magicName);
      // When the declaring class has no magic method, the current class is also consulted, but
      // only for access through $this or the current class's own name. Inside the magic method
      // itself that fallback does not count, since a __get that reads a private field cannot be
      // rescued by that same __get.
      if (!hasMagic && current != null) {
        final String classReferenceName = classReference.getName();
        if (PhpLangUtil.isThisReference(classReferenceName) ||
            PhpLangUtil.equalsClassNames(classReferenceName, current.getNameCS())) {
          final Method currentMethod = (Method)PsiTreeUtil.getParentOfType(reference, Method.class);
          hasMagic = (currentMethod == null || !PhpLangUtil.equalsMethodNames(magicName, currentMethod.getNameCS())) &&
                     PhpCodeInsightUtil.hasMagicMethod(current.getType(),
                                                       PhpIndex.getInstance(element.getProject()), magicName);
        }
      }
      // A magic method downgrades the problem to a warning that names both the access level and
      // the magic method; without one it stays an error.
      if (hasMagic) {
        holder.createWarningAnnotation(nameNode,
                                       "Member has " + access + " access, but class has magic method " + magicName);
      }
      else {
        createErrorAnnotation(holder, nameNode, "Member has " + access + " access");
      }
    }
  }


  @Override
  public void visitPhpFile(PhpFile file) {
    // Both nested walkers report into the outer holder; they traverse the whole file on their own,
    // independently of the visitor that called this method.
    file.accept(new PhpDeclarationDuplicateCheckerVisitor());
    file.accept(new PhpLabelDuplicateCheckerVisitor(file));
    // Only the file's first group statement is examined, both for consistent namespace syntax and
    // for HTML content before the first namespace in it.
    final GroupStatement groupStatement = (GroupStatement)PhpPsiUtil.getChildByCondition(file, GroupStatement.INSTANCEOF);
    checkNamespaceSyntax(groupStatement);
    if (groupStatement != null) {
      final PhpNamespace namespace = (PhpNamespace)PhpPsiUtil.getChildByCondition(groupStatement, PhpNamespace.INSTANCEOF);
      if (namespace != null) {
        final PsiElement parent = namespace.getParent();
        final ASTNode html = parent.getNode().findChildByType(PhpElementTypes.HTML);
        // HTML before a namespace is reported unless it starts with "#!", so a shebang line at the
        // top of the file is accepted.
        if (html != null && !html.getText().startsWith("#!")) {
          createErrorAnnotation(holder, html, "No content allowed before namespace declaration");
        }
      }
    }
  }

  /**
   * The first namespace found fixes the expected style, and each later namespace that differs is
   * reported on its first child. Example: braced, unbraced, braced reports only the second. A null
   * group statement is ignored.
   */
  private void checkNamespaceSyntax(GroupStatement groupStatement) {
    if (groupStatement != null) {
      PsiElement[] children = groupStatement.getChildren();
      Boolean isBraced = null;

      for (PsiElement child : children) {
        if (child instanceof PhpNamespace) {
          PhpNamespace namespace = (PhpNamespace)child;
          final String text = "Multiple namespaces in a file should use same (preferably braced) syntax";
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
    // self, parent and static are matched case-insensitively and coloured as keywords; other names
    // are coloured as classes only when they qualify a method, field or class constant reference.
    if ("self".equalsIgnoreCase(referenceText) || "parent".equalsIgnoreCase(referenceText) ||
        "static".equalsIgnoreCase(referenceText)) {
      highlightInfo(classReference.getNode(), PhpHighlightingData.KEYWORD);
    }
    else {
      final PsiElement parent = classReference.getParent();
      IElementType parentType = PsiUtilCore.getElementType(parent);
      if (parentType == PhpElementTypes.METHOD_REFERENCE || parentType == PhpElementTypes.FIELD_REFERENCE ||
          parentType == PhpElementTypes.CLASS_CONSTANT_REFERENCE) {
        highlightInfo(classReference.getNameNode(), PhpHighlightingData.CLASS);
      }
    }

    // static:: is rejected inside parameter default values, class constant declarations and field
    // declarations, found by searching the ancestors for those element types.
    if ("static".equalsIgnoreCase(referenceText)) {
      PsiElement element = PhpPsiUtil.getParentByCondition(classReference, new Condition<PsiElement>() {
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
    // containingFunction comes from an ancestor search over Function and PhpClass conditions, and
    // containingClass from the same search with the two conditions swapped; a class-level use
    // (trait import) and a use inside a function body are told apart this way.
    PsiElement containingFunction = PhpPsiUtil.getParentByCondition(expression, true, Function.INSTANCEOF, PhpClass.INSTANCEOF);
    if (containingFunction != null) {
      createErrorAnnotation(holder, expression.getNode(), "Use not allowed inside a function");
    }

    PhpClass containingClass =
      (PhpClass)PhpPsiUtil.getParentByCondition(expression, true, PhpClass.INSTANCEOF, Function.INSTANCEOF);

    PhpReference reference = expression.getTargetReference();
    if (reference != null) {
      // A name starting with a backslash inside a grouped use with braces, as in use A\{B, \C}, is
      // reported.
      if (reference.getImmediateNamespaceName()
            .startsWith("\\") && PhpPsiUtil.getParentByCondition(expression, true, PhpUseImpl.USE_BRACES_CONDITION, PhpUseList.INSTANCEOF) != null) {
        createErrorAnnotation(holder, reference, "Absolute reference is not allowed");
      }
      PsiElement resolvedElement = reference.resolve();
      if (resolvedElement instanceof PhpClass) {
        PhpClass resolvedClass = (PhpClass)resolvedElement;
        boolean isTrait = resolvedClass.isTrait();
        // Only trait imports inside a class are checked: the imported name must resolve to a
        // trait, and interfaces may not import traits at all. An unresolved name produces neither
        // error.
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
    // Built-in constants get keyword colouring over the whole element; other constants colour only
    // the name node.
    if (PhpLangUtil.isBuiltInConstant(constant)) {
      holder.createInfoAnnotation(constant, null).setTextAttributes(PhpHighlightingData.KEYWORD);
    }
    else {
      highlightInfo(constant.getNameNode(), PhpHighlightingData.CONSTANT);
    }
  }

  @Override
  public void visitPhpClass(PhpClass clazz) {
    // Checks a class declaration against PHP rules: nesting, reserved names, inheritance from a
    // final class, the shape of the extends and implements lists, duplicate methods, fields and
    // constants, and consistency of redeclared fields.
    ASTNode nameNode = clazz.getNameNode();
    highlightInfo(nameNode, clazz.isInterface() ? PhpHighlightingData.INTERFACE : PhpHighlightingData.CLASS);
    if (PhpPsiUtil.getParentByCondition(clazz, true, PhpClass.INSTANCEOF) != null) {
      createErrorAnnotation(holder, nameNode, "Class declarations may not be nested");
    }

    final String className = clazz.getName();
    if (PhpLangUtil.isPhpReservedClassName(className)) {
      createErrorAnnotation(holder, nameNode, PhpBundle.message("annotator.reserved.class.name", className));
    }

    PhpClass superClass = clazz.getSuperClass();
    if (superClass != null) {
      if (superClass.isFinal()) {
        createErrorAnnotation(holder, nameNode, "Class may not inherit from final class");
      }
    }

    ExtendsList extendsList = clazz.getExtendsList();
    List<ClassReference> referenceElements = extendsList.getReferenceElements();
    // A self-reference is detected by comparing FQNs; a reference that resolves to a trait is
    // rejected unless the declaring type is itself a trait.
    for (ClassReference referenceElement : referenceElements) {
      if (PhpLangUtil.equalsClassNames(clazz.getFQN(), referenceElement.getFQN())) {
        createErrorAnnotation(holder, extendsList, "Class should not extend itself");
      }
      PsiElement element = referenceElement.resolve();
      if (element instanceof PhpClass) {
        if (((PhpClass)element).isTrait() && !clazz.isTrait()) {
          createErrorAnnotation(holder, extendsList, "Class cannot extend from trait");
        }
      }
    }
    // Interfaces may only extend interfaces and classes only classes; unresolved references are
    // skipped by checkClassRefsOfAppropriateType.
    checkClassRefsOfAppropriateType(clazz.isInterface(), referenceElements);
    if (clazz.isTrait() && !referenceElements.isEmpty()) {
      createErrorAnnotation(holder, extendsList, "A trait cannot extend a class");
    }

    // An extends keyword with no resolvable references, as in "class A extends {", leaves a
    // non-empty list node with zero reference elements.
    if (extendsList.getFirstChild() != null && referenceElements.isEmpty()) {
      createErrorAnnotation(holder, extendsList, "Empty extends list");
    }

    ImplementsList implementsList = clazz.getImplementsList();
    referenceElements = implementsList.getReferenceElements();

    for (ClassReference referenceElement : referenceElements) {
      if (PhpLangUtil.equalsClassNames(clazz.getFQN(), referenceElement.getFQN())) {
        createErrorAnnotation(holder, implementsList, "Class should not implement itself");
      }
    }

    // Whatever the declaring type is, every implemented reference must be an interface.
    checkClassRefsOfAppropriateType(true, referenceElements);
    if (clazz.isTrait() && !referenceElements.isEmpty()) {
      createErrorAnnotation(holder, implementsList, "A trait cannot implement an interface");
    }

    if (implementsList.getFirstChild() != null && referenceElements.isEmpty()) {
      createErrorAnnotation(holder, implementsList, "Empty implements list");
    }

    // Method names are lowercased before they go into the set because PHP method names are
    // case-insensitive: foo() followed by FOO() reports the second one.
    PhpClassHierarchyUtils.processMethods(clazz, clazz, new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
      final Set<String> methodNames = new THashSet<String>();

      @Override
      public boolean process(final Method method, final PhpClass subClass, PhpClass baseClass) {
        final String name = method.getName().toLowerCase();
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

    // Constants, doc properties (fields found under a PhpDocComment) and real fields keep separate
    // name sets, so a constant and a field may share a name. Field names are not lowercased, so $a
    // and $A do not collide.
    PhpClassHierarchyUtils.processFields(clazz, clazz, new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
      final Set<String> propNames = new THashSet<String>();
      final Set<String> fieldNames = new THashSet<String>();
      final Set<String> constantNames = new THashSet<String>();

      @Override
      public boolean process(final Field field, final PhpClass subClass, PhpClass baseClass) {
        Set<String> names = field.isConstant() ? constantNames :
                                  PhpPsiUtil.getParentByCondition(field, true, PhpDocComment.INSTANCEOF) != null ? propNames : fieldNames;

        final String name = field.getName();
        if (!StringUtil.isEmpty(name)) {
          if (names.contains(name)) {
            ASTNode nameNode = field.getNameNode();
            createErrorAnnotation(holder, nameNode, (field.isConstant() ? "Constant" : "Field") +
                                                    " with same name already defined in this class");
          }
          names.add(name);
        }
        // Interfaces may hold constants and documented properties but no real member variables.
        if (subClass.isInterface()) {
          if (!(field instanceof PhpDocProperty) && !field.isConstant()) {
            createErrorAnnotation(holder, field, "Interfaces may not include member variables");
          }
        }
        return true;
      }
    }, true);

    // Second pass over the fields. The first occurrence of each name records its access,
    // static-ness and Field; later occurrences are compared with it. nameNode is the first
    // recorded field's name, so errors land there, and stay silent when nothing was recorded yet
    // because the error helpers ignore null.
    PhpClassHierarchyUtils.processFields(clazz, clazz, new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
      final Set<String> classConstants = new THashSet<String>();
      final Set<String> myNonStaticSet = new THashSet<String>();
      final Set<String> myStaticSet = new THashSet<String>();
      final Map<String, PhpModifier.Access> myAccessMap = new THashMap<String, PhpModifier.Access>();
      final Map<String, Field> myFieldMap = new THashMap<String, Field>();

      @Override
      public boolean process(final Field field, final PhpClass subClass, final PhpClass baseClass) {

        if (field instanceof PhpDocProperty) {
          return false;
        }

        if (field instanceof PhpClassImpl.MyRenamableFakePsiElement) {
          return true;
        }

        // skip fields declared in other files
        if (clazz.getContainingFile() != field.getContainingFile()) {
          return true;
        }

        String fieldName = field.getName();
        PhpModifier modifier = field.getModifier();
        PhpModifier.Access superAccess = modifier.getAccess();
        Field f = myFieldMap.get(fieldName);
        ASTNode nameNode = null;
        if (f != null) {
          nameNode = f.getNameNode();
        }

        // A constant name seen again is reported only when the class being checked or the class
        // supplying this occurrence is an interface; otherwise the repeat is silently accepted.
        if (field.isConstant()) {
          if (classConstants.contains(fieldName)) {
            if (clazz.isInterface() || subClass.isInterface()) {
              createErrorAnnotation(holder, nameNode,
                                    "Cannot inherit previously-inherited or override constant " + fieldName + " from interface " +
                                    subClass.getName());
            }
          }
          else {
            classConstants.add(fieldName);
            myFieldMap.put(fieldName, field);
          }
        }
        else {
          // check access
          if (myAccessMap.containsKey(fieldName)) {
            final PhpModifier.Access childAccess = myAccessMap.get(fieldName);
            // The current occurrence's access is compared with the recorded one; isWeakerThan
            // decides, and the message asks for this occurrence's access level or a weaker one.
            if (superAccess.isWeakerThan(childAccess)) {
              createErrorAnnotation(holder, nameNode, "Access level to " + clazz.getName() + "::$" + fieldName + " must be " + superAccess + " (as in class " + subClass.getName() + ") or weaker");
              return false;
            }
            else if (subClass.isTrait() && !baseClass.isTrait()) {
              // check default value here
              PsiElement value = field.getDefaultValue();
              // Trait and class declarations of the same property must match. Both are reduced to
              // an access-plus-default-text string, for example "private" + "1" gives "private1",
              // and compared. A field without a default contributes "" on either side, so two
              // absent defaults compare equal.
              String field1 = field.getModifier().getAccess() + (value != null ? value.getText() : "");
              // field2 is null when there is no recorded field, and then equals fails, so the
              // conflict is reported.
              PsiElement v = f != null ? f.getDefaultValue() : null;
              String field2 = f != null ? f.getModifier().getAccess() + (v != null ? v.getText() : "") : null;
              if (!field1.equals(field2)) {
                createErrorAnnotation(holder, nameNode, baseClass.getName() + " and " + subClass.getName() +
                                                        " define the same property " + fieldName);
              }
            }
          }
          else {
            myAccessMap.put(fieldName, superAccess);
            myFieldMap.put(fieldName, field);
          }
          // check same modifier
          if (myStaticSet.contains(fieldName)) {
            if (!modifier.isStatic()) {
              createErrorAnnotation(holder, nameNode,
                                    "Cannot redeclare non static " + subClass.getName() + "::$" + fieldName + " as static " +
                                    clazz.getName() + "::$" + fieldName);
              return false;
            }
          }
          else if (myNonStaticSet.contains(fieldName)) {
            if (modifier.isStatic()) {
              createErrorAnnotation(holder, nameNode,
                                    "Cannot redeclare static " + subClass.getName() + "::$" + fieldName + " as non static " +
                                    clazz.getName() + "::$" + fieldName);
              return false;
            }
          }
          else {
            if (modifier.isStatic()) {
              myStaticSet.add(fieldName);
            }
            else {
              myNonStaticSet.add(fieldName);
            }
          }
        }
        return true;
      }
    }, false);
  }

  /**
   * Null-tolerant wrappers: many callers pass name nodes or children that may be missing, and this
   * avoids a null check at every call site. The ASTNode and PsiElement overloads are chosen by the
   * argument's static type.
   */
  private static void createErrorAnnotation(AnnotationHolder holder, @Nullable ASTNode node, @NotNull String message) {
    if (node != null) {
      holder.createErrorAnnotation(node, message);
    }
  }

  private static void createErrorAnnotation(AnnotationHolder holder, @Nullable PsiElement e, @NotNull String message) {
    if (e != null) {
      holder.createErrorAnnotation(e, message);
    }
  }

  /**
   * A control flow whose instruction list is the shared EMPTY instance (compared by identity)
   * produces a warning on the name, or on the whole function when it has no name.
   */
  public void checkControlFlow(Function function) {
    if (function.getControlFlow().getInstructions() == PhpControlFlowImpl.EMPTY) {
      final ASTNode nameNode = function.getNameNode();
      holder.createWarningAnnotation(nameNode != null ? nameNode.getPsi() : function, "Control flow is too big to analyse");
    }
  }

  @Override
  public void visitPhpFunction(Function function) {
    checkControlFlow(function);
    final ASTNode nameNode = function.getNameNode();
    // Closures get only the control flow check; a named function must not start with static, and
    // must not sit directly inside a closure expression while carrying a name.
    if (!function.isClosure()) {
      final PsiElement firstChild = function.getFirstChild();
      if (PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.kwSTATIC)) {
        createErrorAnnotation(holder, firstChild, "Anonymous function expected");
      }

      highlightInfo(nameNode, PhpHighlightingData.FUNCTION);

      final PsiElement parent = function.getParent();
      if (parent instanceof PhpExpression && PhpPsiUtil.isOfType(parent, PhpElementTypes.CLOSURE) && nameNode != null) {
        createErrorAnnotation(holder, nameNode, "Anonymous function expected");
      }
    }
  }

  @Override
  public void visitPhpMethod(final Method method) {
    checkControlFlow(method);

    // A body means a GroupStatement child; abstract methods must lack one and concrete methods
    // must have one, and an interface method with a body gets its own message.
    final boolean hasBody = PsiTreeUtil.getChildOfType(method, GroupStatement.class) != null;
    final boolean isAbstract = method.isAbstract();
    final ASTNode nameNode = method.getNameNode();
    highlightInfo(nameNode, PhpHighlightingData.FUNCTION);
    if ((!isAbstract && !hasBody) || (isAbstract && hasBody)) {
      if (nameNode != null) {
        final PhpClass clazz = method.getContainingClass();
        if (clazz != null && clazz.isInterface() && hasBody) {
          createErrorAnnotation(holder, nameNode, "Interface method can't have body");
        }
        else {
          createErrorAnnotation(holder, nameNode, "Method should either have body or be abstract");
        }
      }
    }
    PsiElement last = method.getLastChild();
    // A concrete method whose last child is ";" is reported even when a body is present, as in
    // function f() {};.
    if (!method.isAbstract() && last != null && ";".equals(last.getText())) {
      createErrorAnnotation(holder, last, "Method should not be finished with ';'");
    }

    checkMemberModifiers(method, holder);

    // Constructors, destructors and __clone may not declare a return type; the error lands on the
    // return type element.
    if (nameNode != null && method.getReturnType() != null) {
      CharSequence name = method.getNameCS();
      if (PhpLangUtil.equalsMethodNames("__construct", name) ||
          PhpLangUtil.equalsMethodNames("__destruct", name) ||
          PhpLangUtil.equalsMethodNames("__clone", name)) {
        createErrorAnnotation(holder, method.getReturnType(), "Return type declaration is not allowed");
      }
    }
  }

  @Override
  public void visitPhpField(final Field field) {
    final PhpClass aClass = field.getContainingClass();
    // Fields visited here are expected to belong to a class; the assert documents that.
    assert aClass != null;

    final ASTNode nameNode = field.getNameNode();

    if (field.isConstant()) {
      if (aClass.isTrait()) {
        createErrorAnnotation(holder, field, "Traits cannot have constants");
      }
      // The name token of a constant is compared with the class keyword because a constant named
      // class is rejected.
      if (PhpTokenTypes.kwCLASS.equals(PsiUtilCore.getElementType(nameNode))) {
        createErrorAnnotation(holder, nameNode,"A class constant must not be called 'class'; it is reserved for class name fetching");
      }
    }
    else {
      highlightInfo(nameNode, field.getModifier().isStatic() ? PhpHighlightingData.STATIC_FIELD : PhpHighlightingData.INSTANCE_FIELD);
    }

    PsiElement defaultValue = field.getDefaultValue();
    if (defaultValue != null) {
      // Only constants that have a value are coloured as constants here; each kind of default is
      // validated by its own PhpCodeValidationUtil rule.
      if (field.isConstant()) {
        highlightInfo(nameNode, PhpHighlightingData.CONSTANT);
        if (!PhpCodeValidationUtil.isAllowedAsClassConstantValue(defaultValue)) {
          createErrorAnnotation(holder, defaultValue, "expression is not allowed as class constant value");
        }
      }
      else if (!PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(defaultValue)) {
        createErrorAnnotation(holder, defaultValue, "expression is not allowed as field default value");
      }
    }

    // Interface members skip the modifier checks; their own modifier rules are not applied to
    // fields.
    if (!(aClass.isInterface())) {
      checkMemberModifiers(field, holder);
    }
  }

  @Override
  public void visitPhpConstant(final Constant constant) {
    // Constants created through define() calls are skipped; only const declarations are checked.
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

      // A const declaration is rejected inside any named element other than a namespace (such as a
      // function or class) or inside any control statement such as an if block.
      final PhpNamedElement namedElement = (PhpNamedElement)PhpPsiUtil.getParentByCondition(constant, true, PhpNamedElement.INSTANCEOF);
      if ((namedElement != null && !(namedElement instanceof PhpNamespace)) ||
          PhpPsiUtil.getParentByCondition(constant, true, ControlStatement.INSTANCEOF) != null) {
        createErrorAnnotation(holder, constant,
                              "Constants defined using the const keyword must be declared at the top-level scope");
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
    final PsiElement parent = modifierList.getParent();

    final ASTNode parentNode = parent.getNode();
    final IElementType parentType = parentNode.getElementType();

    // Modifier lists of field declarations are checked here for abstract and final; other modifier
    // lists go to the base visitor.
    if (PhpElementTypes.CLASS_FIELDS == parentType) {
      checkFieldsModifiers(modifierList, holder);
    }
    else {
      super.visitPhpModifierList(modifierList);
    }
  }

  @Override
  public void visitPhpNewExpression(final NewExpression expression) {
    ClassReference classReference = expression.getClassReference();
    final PhpClass containingClass = (PhpClass)PsiTreeUtil.getParentOfType(expression, PhpClass.class);
    // new static is skipped because its class is only known at run time.
    if (classReference != null && !PhpLangUtil.equalsClassNames("static", classReference.getName())) {
      PsiElement resolvedElement = classReference.resolve();
      // A class reference may resolve to a constructor method; the containing class is then used
      // instead.
      if (resolvedElement instanceof Method) {
        resolvedElement = ((Method)resolvedElement).getContainingClass();
      }

      if (resolvedElement instanceof PhpClass) {
        PhpClass clazz = (PhpClass)resolvedElement;
        // Interfaces, traits and abstract classes cannot be instantiated; new self inside a trait
        // is exempt from the trait error.
        if (clazz.isInterface()) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.interface", clazz.getName()));
        }
        else if (clazz.isTrait() && !PhpLangUtil.equalsClassNames("self", classReference.getName())) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.trait", clazz.getName()));
        }
        else if (clazz.isAbstract()) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.abstract", clazz.getName()));
        }
        // The constructor may be inherited, so its containing class, not the instantiated one,
        // decides visibility.
        Method constructor = clazz.getConstructor();
        if (constructor != null) {
          clazz = constructor.getContainingClass();
          if (clazz != null) {
            boolean insideClass = containingClass != null && containingClass.equals(clazz);
            boolean insideClassHierarchy =
              containingClass != null && (PhpClassHierarchyUtils.isSuperClass(clazz, containingClass, false) ||
                                          PhpClassHierarchyUtils.isSuperClass(containingClass, clazz, false));


            PhpModifier.Access access = constructor.getAccess();
            // By precedence: a private constructor is allowed only inside its own class; a
            // protected one also inside any class related to it by isSuperClass in either
            // direction.
            if (!insideClass && access.isPrivate() ||
                !insideClassHierarchy && !insideClass && access.isProtected()) {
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
    // Only typed arguments are checked; when the type may not be a Throwable, an error is placed
    // on the argument.
    final PsiElement argument = throwStatement.getArgument();
    if (argument instanceof PhpTypedElement) {
      if (!isCouldBeDerivedFromException(throwStatement.getProject(), (PhpTypedElement)argument)) {
        createErrorAnnotation(holder, argument, PhpBundle.message("inspection.wrong.exception.type.problem.throw"));
      }
    }
  }

  @Override
  public void visitPhpCatch(Catch phpCatch) {
    // The catch type gets the same test as throw, but a mismatch here is only a warning.
    final ClassReference exceptionType = phpCatch.getExceptionType();
    if (exceptionType != null) {
      if (!isCouldBeDerivedFromException(phpCatch.getProject(), exceptionType)) {
        holder.createWarningAnnotation(exceptionType, PhpBundle.message("inspection.wrong.exception.type.problem.catch"));
      }
    }
  }

  @Override
  public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {

    // Walks the interpolated parts of the string. A part is checked when it is not a plain
    // variable, or is a variable with inner PSI children. It passes when its inner expression is a
    // variable, array access or string; a part starting with ${ or of VARIABLE type otherwise
    // fails, and other parts pass only for field, method or function references.
    for (PhpPsiElement psiChild = expression.getFirstPsiChild(); psiChild != null; psiChild = psiChild.getNextPsiSibling()) {
      IElementType type = psiChild.getFirstChild().getNode().getElementType();

      if (!(psiChild instanceof Variable) || psiChild.getFirstPsiChild() != null) {
        if (!(psiChild.getFirstPsiChild() instanceof Variable) &&
            !(psiChild.getFirstPsiChild() instanceof ArrayAccessExpression) &&
            !(psiChild.getFirstPsiChild() instanceof StringLiteralExpression) &&
            (PhpTokenTypes.DOLLAR_LBRACE.equals(type) || PhpStubElementTypes.VARIABLE.equals(type) ||
             !((psiChild.getFirstPsiChild() instanceof FieldReference) || (psiChild.getFirstPsiChild() instanceof MethodReference) ||
               (psiChild.getFirstPsiChild() instanceof FunctionReference)))) {
          createErrorAnnotation(holder, psiChild, "Only simple expressions are allowed");
        }
      }
    }

    // The closing heredoc marker must be followed by a newline, either at the first character
    // after the literal or one character later. So "EOT;" followed by a newline passes, while a
    // heredoc ending the file with no newline finds a null leaf and is reported.
    if (expression.isHeredoc() && PhpPsiUtil.isOfType(expression.getLastChild(), PhpTokenTypes.HEREDOC_END)) {
      int offset = expression.getTextOffset() + expression.getTextLength();
      final FileASTNode node = expression.getContainingFile().getNode();
      ASTNode at = node.findLeafElementAt(offset);
      if (at == null || at.getChars().charAt(0) != '\n') {
        at = node.findLeafElementAt(offset + 1);
        if (at == null || at.getChars().charAt(0) != '\n') {
          createErrorAnnotation(holder, expression.getLastChild(), "Newline expected immediately after HEREDOC_END");
        }
      }
    }

    super.visitPhpStringLiteralExpression(expression);
  }

  @Override
  public void visitPhpGotoLabel(PhpGotoLabel label) {
    final ASTNode nameNode = label.getNameNode();
    if (nameNode != null) {
      // Labels get the goto-label colour with no description, even in test mode, unlike
      // highlightInfo.
      Annotation annotation = holder.createInfoAnnotation(nameNode, null);
      annotation.setTextAttributes(PhpHighlightingData.GOTO_LABEL);
    }
  }

  /**
   * Returns true when the completed type converts to Throwable. Otherwise it still returns true
   * when a non-primitive type is an unresolved class or resolves as an interface, since neither
   * can be ruled out. Example: \int alone returns false, and an unknown \Foo returns true.
   */
  public static boolean isCouldBeDerivedFromException(@NotNull Project project, @NotNull PhpTypedElement typedElement) {
    final PhpType completedType = PhpRefactoringUtil.getCompletedType(typedElement, project);
    final PhpIndex phpIndex = PhpIndex.getInstance(project);

    if (!PhpType.THROWABLE.isConvertibleFrom(completedType, phpIndex)) {
      for (String type : completedType.getTypes()) {
        if (!PhpType.isPrimitiveType(type)) {
          // 1) unresolved class / interface
          if (phpIndex.getClassesByFQN(type).isEmpty()) {
            return true;
          }
          // 2) resolved interface - can be zend internal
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
    // A default value on a variadic parameter and a disallowed default expression are two separate
    // errors, so one default value can receive both.
    PsiElement defaultValue=parameter.getDefaultValue();
    if (defaultValue != null) {
      if (parameter.isVariadic()) {
        createErrorAnnotation(holder, defaultValue, "Variadic parameter cannot have a default value");
      }
      if (!PhpCodeValidationUtil.isAllowedAsParameterDefaultValue(defaultValue)) {
        createErrorAnnotation(holder, defaultValue, "expression is not allowed as parameter default value");
      }
    }
    // A variadic parameter followed by any other parameter is reported on the variadic parameter.
    if (parameter.isVariadic() && parameter.getNextPsiSibling() != null) {
      createErrorAnnotation(holder, parameter, "Only the last parameter can be variadic");
    }
    highlightInfo(parameter.getNameNode(), PhpHighlightingData.PARAMETER);
  }

  /**
   * With no argument the depth is 1; a non-literal argument that toInt cannot convert still
   * searches one level, but the message then says "any". Example: break 3 with only two enclosing
   * loops finds no loop at depth 3 and reports 3.
   */
  private static void checkBreakOrContinue(StatementWithArgument breakOrContinue, AnnotationHolder holder) {
    PsiElement argument = breakOrContinue.getArgument();
    Integer arg;
    Statement loopStatement;
    if (argument == null) {
      arg = 1;
    }
    else {
      arg = PhpCodeInsightUtil.toInt(argument);
    }
    if (arg != null) {
      loopStatement = PhpPsiUtil.getLoopStatement(breakOrContinue, arg);
    }
    else {
      loopStatement = PhpPsiUtil.getLoopStatement(breakOrContinue, 1);
    }

    if (loopStatement == null) {
      createErrorAnnotation(holder, breakOrContinue, PhpBundle.message("annotator.cannot.break.continue", arg != null ? arg : "any"));
    }
  }

  private static void checkMemberModifiers(PhpClassMember member, AnnotationHolder holder) {
    // For methods the modifier list is the first PSI child; for fields it is the first child of
    // the enclosing declaration list, shared by every field declared there.
    final PsiElement modifierList = member instanceof Method ? ((Method)member).getFirstPsiChild() : member.getParent().getFirstChild();

    final ASTNode[] nodes = modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS);

    int staticMod = 0;
    int visibilityMod = 0;
    int abstractnessMod = 0;
    int finalityMod = 0;

    // Modifier tokens are counted in source order and errors land on the token that breaks a rule,
    // so order matters: final abstract flags abstract, while abstract final flags final. Abstract
    // is also rejected on a private member.
    for (ASTNode node : nodes) {
      PhpModifier modifier = member.getModifier();
      final IElementType type = node.getElementType();

      if (type == PhpTokenTypes.kwSTATIC) {
        staticMod++;
      }
      else if (type == PhpTokenTypes.kwABSTACT) {
        if (finalityMod > 0 || modifier.isPrivate()) {
          createErrorAnnotation(holder, node.getPsi(), "Abstract modifier is not allowed here");
        }

        // Super members of a method are checked for inherited abstract functions, and the abstract
        // modifier is then counted whether or not a super member was visited.
        if (member instanceof Method) {
          // Only the first super member is examined, since the processor returns false after it;
          // if that is an abstract method outside an interface, redeclaring the method as abstract
          // is reported.
          PhpClassHierarchyUtils.processSuperMembers(member, new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
          @Override
          public boolean process(final PhpClassMember superMember, final PhpClass subClass, final PhpClass baseClass) {
            final Method superMethod = (Method)superMember;
            if (superMethod.isAbstract() && !superMethod.getContainingClass().isInterface()) {
              createErrorAnnotation(holder, node.getPsi(), "Can't inherit abstract function");
            }
            return false;
          }
          });
        }
        abstractnessMod++;
      }
      else if (type == PhpTokenTypes.kwFINAL) {
        if (abstractnessMod > 0) {
          createErrorAnnotation(holder, node.getPsi(), "Final modifier is not allowed here");
        }

        finalityMod++;
      }
      else if (PhpTokenTypes.tsVISIBILITY_MODIFIERS.contains(type)) {
        visibilityMod++;
      }

      // The check runs after every token and the counters only grow, so once a rule is broken each
      // later token is reported too. Example: public public static reports both the second public
      // and static.
      PhpClass containingClass = member.getContainingClass();
      if (containingClass != null && containingClass.isInterface() &&
          (abstractnessMod > 0 || finalityMod > 0 || (visibilityMod > 0 && !(modifier.isPublic())))) {
        createErrorAnnotation(holder, node.getPsi(), "Access type for interface member must be omitted");
      }
      else if (staticMod > 1 || abstractnessMod > 1 ||
               finalityMod > 1 || visibilityMod > 1) {
        createErrorAnnotation(holder, node.getPsi(), "Multiple modifiers are not allowed");
      }
    }
  }

  private static void checkFieldsModifiers(PhpModifierList modifierList, AnnotationHolder holder) {
    final ASTNode modifierListNode = modifierList.getNode();
    // findChildByType returns only the first match, so at most one abstract and one final error
    // are raised per field declaration.
    final ASTNode abstractNode = modifierListNode.findChildByType(PhpTokenTypes.kwABSTACT);

    if (abstractNode != null) {
      createErrorAnnotation(holder, abstractNode, "Fields cannot be declared abstract");
    }

    final ASTNode finalNode = modifierListNode.findChildByType(PhpTokenTypes.kwFINAL);

    if (finalNode != null) {
      createErrorAnnotation(holder, finalNode, "Fields cannot be declared final");
    }
  }

  /**
   * Reports each resolved reference whose interface-ness differs from what is expected; unresolved
   * references and resolutions that are not classes are skipped.
   */
  private void checkClassRefsOfAppropriateType(boolean expectingInterfaces, @NotNull List<ClassReference> referenceElements) {
    for (ClassReference classRef : referenceElements) {
      PsiElement element = classRef.resolve();
      if (element instanceof PhpClass) {
        if (((PhpClass)element).isInterface() == expectingInterfaces) {
          continue;
        }
      }
      else {
        continue;
      }
      createErrorAnnotation(holder, classRef,
                            PhpBundle.message(expectingInterfaces ? "php.annotator.expecting.interface" : "php.annotator.expecting.class"));
    }
  }

  @Override
  public void visitPhpYield(PhpYield element) {
    // yield is rejected when no enclosing Function exists, which leaves file-level code.
    if (PhpPsiUtil.getParentByCondition(element, Function.INSTANCEOF) == null) {
      createErrorAnnotation(holder, element, "The 'yield' expression can only be used inside a function");
    }
  }

  /**
   * A null node is ignored. In unit test mode the description carries the key's external name so
   * tests can read the applied colour; otherwise the annotation carries no description.
   */
  private void highlightInfo(@Nullable final ASTNode node, final TextAttributesKey textAttributeKey) {
    if (node == null) return;

    String description;
    if (isUnitTestMode) {
      description = textAttributeKey.getExternalName();
    }
    else {
      description = null;
    }

    Annotation annotation = holder.createInfoAnnotation(node, description);
    annotation.setTextAttributes(textAttributeKey);
  }

  /**
   * One walk over the file that flags repeated class and function names and repeated top-level use
   * imports. Classes and use imports share the same lowercased name set, and functions use a
   * separate one.
   */
  private class PhpDeclarationDuplicateCheckerVisitor extends PsiRecursiveElementWalkingVisitor {
    final Set<String> functions = new THashSet<String>();
    final Set<String> classes = new THashSet<String>();

    @Override
    public void visitElement(PsiElement element) {
      // These calls go to the walker's own methods below, which hide the outer visitor's methods
      // of the same names.
      if (element instanceof PhpClass) {
        visitPhpClass(((PhpClass)element));
      }
      if (element instanceof Function) {
        visitPhpFunction(((Function)element));
      }
      if (element instanceof PhpUse) {
        visitPhpUse(((PhpUse)element));
      }

      // The walk does not descend into classes and functions, so only file-level declarations are
      // collected; it also stops at statements other than group statements.
      if (!(element instanceof PhpClass) && !(element instanceof Function)) {
        if (!(element instanceof Statement) || element instanceof GroupStatement) {
          super.visitElement(element);
        }
      }
    }

    public void visitPhpUse(PhpUse expression) {
      // Uses inside a class (trait imports) are ignored; other imports are keyed by namespace name
      // plus name in lowercase, and a repeat is reported on the use element.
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
     * Declarations under an else or elseif branch are neither checked nor recorded, so conditional
     * alternative definitions of the same name are accepted. Names are compared by lowercased FQN,
     * and a declaration without a name node is recorded but never reported.
     */
    void checkDupe(PhpNamedElement e, Set<String> set) {
      // exclude if
      // if (smth) {} else { function a(){} } function a(){}

      if (PsiTreeUtil.getParentOfType(e, Else.class) != null) {
        return;
      }
      if (PsiTreeUtil.getParentOfType(e, ElseIf.class) != null) {
        return;
      }

      String fqn = e.getFQN();
      ASTNode nameNode = e.getNameNode();
      if (nameNode != null && set.contains(fqn.toLowerCase())) {
        createErrorAnnotation(holder, nameNode, "Another definition with same name exists in this file");
      }
      else {
        set.add(fqn.toLowerCase());
      }
    }
  }

  /**
   * Collects goto labels per scope: the file's top-level code forms one scope, and every function
   * or method gets a fresh walker with its own label set rooted at that element.
   */
  private class PhpLabelDuplicateCheckerVisitor extends PsiRecursiveElementWalkingVisitor {
    final Set<String> labels = new THashSet<String>();
    private final PsiElement myRoot;

    public PhpLabelDuplicateCheckerVisitor(PsiElement root) {
      myRoot = root;
    }

    @Override
    public void visitElement(PsiElement element) {
      // Methods are tested before functions so that they are routed to visitPhpMethod; both end in
      // checkScope. Other elements are walked normally.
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

    /**
     * A nested scope is handed to a new walker, and this walker does not descend into it. When the
     * new walker reaches its own root, the element equals myRoot, so it walks the children instead
     * of recursing again.
     */
    private void checkScope(PsiElement element) {
      if (element != myRoot) {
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
     * Label names are compared case-sensitively, and the second and later labels with a name
     * already in the set are reported.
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
}
