/*
 * Checks PHP source element by element against language rules and reports each problem as an
 * error, warning or info annotation to one AnnotationHolder. Each visit method handles one PSI
 * element kind, reads its structure, resolves references through resolve() and PhpIndex where
 * needed, and annotates the offending node. Some checks only recolor text: they create an info
 * annotation with no message and set keyword or constant attributes. Helpers such as
 * checkAccessModifiers, checkMemberModifiers and highlightConstantName are shared by several visit
 * methods. visitPhpFile runs two nested recursive visitors that collect names across the whole
 * file to find duplicate classes, functions and goto labels.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.inspections.PhpUndefinedMemberInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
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
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpElementWithModifier;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps no state besides the holder. The name sets used for duplicate checks live in visitors that
 * are created fresh on each call, so nothing carries over from one file or class to the next.
 */
public class PhpAnnotatorVisitor extends PhpElementVisitor {
  /**
   * Receives every annotation this visitor creates. Info annotations with a null message are used
   * only to change text attributes.
   */
  private final AnnotationHolder holder;

  public PhpAnnotatorVisitor(AnnotationHolder holder) {
    this.holder = holder;
  }

  @Override
  public void visitPhpNamespace(PhpNamespace namespace) {
    // An FQN of a single backslash is the global namespace. In its unbraced form, the error is
    // placed on the first child rather than on the whole namespace body.
    if ("\\".equals(namespace.getFQN()) && !namespace.isBraced()) {
      PsiElement firstChild = namespace.getFirstChild();
      if (firstChild != null) {
        holder.createErrorAnnotation(firstChild, "Global namespace should use braced syntax");
      }
    }

    // The only siblings allowed before a namespace are another namespace, a doc comment, a declare
    // statement or inline HTML. Any other element is global code left outside every namespace.
    PhpPsiElement prev = namespace.getPrevPsiSibling();
    if (prev != null && !(prev instanceof PhpNamespace ||
      prev instanceof PhpDocComment ||
      prev.getNode().getElementType() == PhpElementTypes.DECLARE ||
      prev.getNode().getElementType() == PhpElementTypes.HTML)) {
      holder.createErrorAnnotation(prev, "Global code should be enclosed in global namespace declaration");
    }
    // A namespace or doc comment may follow. When two neighbouring namespaces differ in braced
    // form, the error goes on the second one. For example, "namespace A;" followed by "namespace B
    // { }" flags B's first child.
    PhpPsiElement next = namespace.getNextPsiSibling();
    if (next != null) {
      if (next instanceof PhpNamespace || next instanceof PhpDocComment) {
        if (next instanceof PhpNamespace && namespace.isBraced() != ((PhpNamespace)next).isBraced()) {
          PsiElement firstChild = next.getFirstChild();
          if (firstChild != null) {
            holder.createErrorAnnotation(firstChild, "Namespaces in a file should use same (preferably braced) syntax");
          }
        }
      } else {
        holder.createErrorAnnotation(next, "Global code should be enclosed in global namespace declaration");

      }
    }

    // findChildByType returns the first HTML child of the file, wherever it sits. A leading
    // shebang line, whose text starts with "#!", is exempt.
    ASTNode parent = namespace.getParent().getNode();
    ASTNode html = parent.findChildByType(PhpElementTypes.HTML);
    if (html != null && !html.getText().startsWith("#!")) {
      holder.createErrorAnnotation(html, "No content allowed before namespace declaration");
    }
  }

  /**
   * Flags $this as the target of a plain assignment. visitPhpSelfAssignmentExpression reuses this
   * check for compound assignments.
   */
  public void visitPhpAssignmentExpression(final AssignmentExpression expr) {
    PsiElement element = expr.getVariable();
    if (element instanceof Variable && PhpLangUtil.equalsVariableNames("this", ((Variable)element).getName())) {
      holder.createErrorAnnotation(element, PhpBundle.message("this.reassignment.is.not.allowed"));
    }
  }

  public void visitPhpExpression(final PhpExpression expression) {
    // Only NUMBER expressions whose first token the lexer typed as OCTAL_INTEGER are checked. A
    // text such as 0128 contains an 8 and is reported.
    if (expression.getNode().getElementType() == PhpElementTypes.NUMBER) {
      PsiElement child = expression.getFirstChild();
      if (child != null && child.getNode().getElementType() == PhpTokenTypes.OCTAL_INTEGER) {
        String text = expression.getText();
        if (text.indexOf('8') >= 0 || text.indexOf('9') >= 0) { // digits 8 and 9 are not valid in an octal literal
          holder.createErrorAnnotation(expression, "Invalid octal literal - won't be reported by PHP but will work incorrectly");
        }
      }
    }
  }

  public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
    PsiElement index = expression.getIndex();
    // Applies only to an empty "[]" index, meaning null or zero-length, and only when that index
    // is not the same element as the accessed value.
    if (index != expression.getValue() && (index == null || index.getTextLength() == 0)) {
      PsiElement parent = expression.getParent();
      // "[]" is allowed as part of a longer chain such as $a[][] = 1, inside a list()
      // multi-assignment, or directly under a function reference.
      if (parent instanceof ArrayAccessExpression || parent instanceof MultiassignmentExpression || parent instanceof FunctionReference) {
        return;
      }
      if (parent instanceof AssignmentExpression) {
        final AssignmentExpression assignmentExpression = (AssignmentExpression)parent;
        // "$a[] = x" writes, so it is allowed when the empty-index access is the assignment
        // target, as is the by-reference form "$r = &$a[]". Any other use reaches the error as a
        // read.
        if (assignmentExpression.getVariable() == expression) {
          return;
        }
        if (PhpWorkaroundUtil.isAssignByReference(assignmentExpression)) {
          return;
        }
      }
      holder.createErrorAnnotation(expression, "Cannot use [] for reading");
    }
  }

  /**
   * Reuses the $this reassignment check, so a compound assignment such as $this .= x is reported
   * the same way as a plain one.
   */
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    visitPhpAssignmentExpression(expression);
  }

  @Override
  public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
    // Each target of a list()-style assignment gets the same $this check. Targets that are not
    // plain variables are skipped.
    for (PhpPsiElement expression : multiassignmentExpression.getVariables()) {
      if (expression instanceof Variable) {
        Variable variable = (Variable)expression;
        if (PhpLangUtil.equalsVariableNames("this", variable.getName())) {
          holder.createErrorAnnotation(variable, PhpBundle.message("this.reassignment.is.not.allowed"));
        }
      }
    }
  }

  public void visitPhpVariable(final Variable variable) {
    // A variable whose name cannot be read statically gets an info annotation rather than an
    // error.
    if (!variable.canReadName()) {
      holder.createInfoAnnotation(variable, PhpBundle.message("annotation.variable.variable"));
    }
    if (PhpLangUtil.equalsVariableNames("this", variable.getName())) {
      // Only the nearest enclosing Method is consulted. $this inside a static method is reported
      // on the variable's name node.
      Method method = PsiTreeUtil.getParentOfType(variable, Method.class);
      if (method != null && method.isStatic()) {
        holder.createErrorAnnotation(variable.getNameNode(), "$this is not accessible in static context");
      }
    }
  }

  public void visitPhpFunctionCall(final FunctionReference reference) {
    // Keeps the base class's dispatch before running the callable check.
    super.visitPhpFunctionCall(reference);
    // An empty name means the callee is an expression rather than an identifier. Only a callee
    // that is a Variable resolving to another Variable is examined, using that variable's globally
    // resolved type with unknown parts removed.
    if (StringUtil.isEmpty(reference.getName())) {
      PhpPsiElement name = reference.getFirstPsiChild();
      if (name instanceof Variable) {
        PsiElement element = ((Variable)name).resolve();
        if (element instanceof Variable) {
          final PhpType type = ((Variable)element).getType().global(element.getProject());
          Set<String> typeSet = type.filterUnknown().getTypes();
          // An empty type set gets only a warning, because nothing is known. A type set containing
          // \string or \callable is accepted at once.
          if (!typeSet.isEmpty()) {
            if (typeSet.contains("\\string") || typeSet.contains("\\callable")) {
              return;
            }

            // The set removes duplicate classes when several type strings resolve to the same
            // class. For example, {\Foo}, where Foo defines __invoke, is accepted, while {\int}
            // finds no class and gets the error with the resolved type.
            Collection<PhpClass> candidates = new THashSet<PhpClass>();
            for (String s : typeSet) {
              candidates.addAll(PhpIndex.getInstance(reference.getProject()).getClassesByFQN(s));
            }
            for (PhpClass phpClass : candidates) {
              Method invoke = phpClass.findMethodByName("__invoke");
              if (invoke != null) {
                PhpClass containingClass = invoke.getContainingClass();
                // findMethodByName can return an __invoke declared on the helper class named in
                // this string. Such a method is ignored, so only an __invoke from some other class
                // makes the value callable.
                if (containingClass != null && !"\\___PHPSTORM_HELPERS\\object".equalsIgnoreCase(containingClass.getFQN())) {
                  return;
                }
              }
            }
            holder.createErrorAnnotation(name,
                                         "Function name must be callable -  " +
                                         "a string, Closure or class implementing __invoke, currently " +
                                         type.toStringResolved()
            );
          } else {
            holder.createWarningAnnotation(name,
                                           "Function name must be callable - " +
                                           "a string, Closure or class implementing __invoke, currently undefined");

          }
        }
      }
    }
  }

  public void visitPhpClassConstantReference(final ClassConstantReference reference) {
    // The constant name is colored first. The access check is then shared with field and method
    // references.
    final ASTNode constantNameNode = reference.getNameNode();
    highlightConstantName(constantNameNode);
    checkAccessModifiers(reference);
  }

  public void visitPhpFieldReference(final FieldReference reference) {
    checkAccessModifiers(reference);
  }

  public void visitPhpMethodReference(final MethodReference reference) {
    checkAccessModifiers(reference);
  }

  /**
   * Reports a qualified member reference whose resolved member's visibility forbids access from
   * the place of use. Unqualified references, unresolved ones and ones without a name node are
   * skipped.
   */
  private void checkAccessModifiers(MemberReference reference) {
    PhpClass current = PsiTreeUtil.getParentOfType(reference, PhpClass.class);
    ASTNode nameNode = reference.getNameNode();
    if (nameNode == null) {
      return;
    }
    PhpExpression classReference = reference.getClassReference();
    if (classReference == null) {
      return;
    }
    PsiElement element = reference.resolve();
    if (!(element instanceof PhpClassMember)) {
      return;
    }
    PhpClass declaringClass = ((PhpClassMember)element).getContainingClass();

    PhpModifier.Access access = null;
    boolean highlight = false;
    // Outside any class, anything that is not PUBLIC is flagged. Members declared in traits are
    // never flagged here, and neither are accesses from within the declaring class itself.
    if (current == null) {
      access = ((PhpElementWithModifier)element).getModifier().getAccess();
      highlight = access != PhpModifier.Access.PUBLIC;
    }
    else if (declaringClass != null && !declaringClass.isTrait()) {
      if (current != declaringClass) {
        access = ((PhpElementWithModifier)element).getModifier().getAccess();
        // PRIVATE is always flagged from another class. PROTECTED is flagged unless the current
        // class is among the index's subclasses of the declaring class, so an access from a parent
        // class of the declarer is also flagged.
        if (access == PhpModifier.Access.PRIVATE) {
          highlight = true;
        }
        else if (access == PhpModifier.Access.PROTECTED) {
          Collection<PhpClass> allSubclasses = PhpIndex.getInstance(reference.getProject()).getAllSubclasses(declaringClass.getFQN());
          if (!allSubclasses.contains(current)) {
            highlight = true;
          }
        }
      }
    }
    if (highlight && access != null) {
      // The magic method to look for depends on the reference kind. Methods use __callStatic or
      // __call according to isStatic, and fields use __set or __get according to write access.
      // Constant references leave magicName null.
      String magicName = null;
      if (reference instanceof MethodReference) {
        magicName = ((MethodReference)reference).isStatic() ? "__callStatic" : "__call";
      }
      else if (reference instanceof FieldReference) {
        magicName = ((FieldReference)reference).isWriteAccess() ? "__set" : "__get";
      }
      boolean hasMagic = declaringClass != null && PhpUndefinedMemberInspection
        .hasMagic(declaringClass.getType(), PhpIndex.getInstance(element.getProject()), magicName);
      // For example, a private foo() of class A called from class B, where A declares __call, gets
      // a warning naming PRIVATE and __call instead of an error.
      if (hasMagic) {
        holder.createWarningAnnotation(nameNode, "Member has " + access + " access, but class has magic method " + magicName);
      }
      else {
        holder.createErrorAnnotation(nameNode, "Member has " + access + " access");
      }
    }
  }

  public void visitPhpFile(final PhpFile file) {
    // The first pass collects lower-cased names across the whole file. Classes and use imports
    // share one set and functions use another, so "class Foo" and "class foo" collide.
    file.accept(new PhpRecursiveElementVisitor() {
      Set<String> functions = new THashSet<String>();
      Set<String> classes = new THashSet<String>();

      @Override
      public void visitPhpUse(PhpUse expression) {
        // use statements inside a class body are skipped, so only file-level imports enter the
        // class name set.
        if (expression.getParentOfType(PhpClass.class) != null) return;

        // The import's namespace name and its own name are joined to form the key. An import and a
        // class declaration with the same joined, lower-cased name are reported as duplicates.
        String clazzName = expression.getNamespaceName() + expression.getName();

        ASTNode nameNode = expression.getNameNode();
        // Only the first occurrence is stored. Each later occurrence is reported on its name node,
        // and an entry without a name node is stored silently.
        if (nameNode != null && (classes.contains(clazzName.toLowerCase()))) {
          holder.createErrorAnnotation(nameNode, "Class with same name already defined in this file");
        }
        else {
          classes.add(clazzName.toLowerCase());
        }
      }

      @Override
      public void visitPhpClass(PhpClass clazz) {
        // Declarations inside else or elseif branches are neither checked nor recorded. For
        // example, "if (c) { class A {} } else { class A {} }" reports nothing.
        if (PsiTreeUtil.getParentOfType(clazz, Else.class) != null) {
          return;
        }

        if (PsiTreeUtil.getParentOfType(clazz, ElseIf.class) != null) {
          return;
        }

        String clazzName = clazz.getFQN();
        // Classes without an FQN cannot be compared and are skipped.
        if (clazzName == null) return;

        ASTNode nameNode = clazz.getNameNode();
        if (nameNode != null && (classes.contains(clazzName.toLowerCase()))) {
          holder.createErrorAnnotation(nameNode, "Class with same name already defined in this file");
        }
        else {
          classes.add(clazzName.toLowerCase());
        }
      }

      @Override
      public void visitPhpFunction(Function function) {
        // Same branch exemption as for classes, so alternative definitions of one function in
        // if/else branches are allowed.
        if (PsiTreeUtil.getParentOfType(function, Else.class) != null) {
          return;
        }

        if (PsiTreeUtil.getParentOfType(function, ElseIf.class) != null) {
          return;
        }

        String functionName = function.getFQN();
        if (functionName == null) return;

        ASTNode nameNode = function.getNameNode();
        if (nameNode != null && (functions.contains(functionName.toLowerCase()))) {
          holder.createErrorAnnotation(nameNode, "Function with same name already defined in this file");
        }
        else {
          functions.add(functionName.toLowerCase());
        }
      }
    });

    // The second pass checks goto labels. It starts with the whole file as the outermost scope.
    file.accept(new PhpLabelDuplicateCheckerVisitor(file));
  }

  public void visitPhpClassReference(final ClassReference classReference) {
    // The self and parent keywords used as class references get keyword coloring through a
    // message-less info annotation.
    if ("self".equals(classReference.getText()) || "parent".equals(classReference.getText())) {
      Annotation annotation = holder.createInfoAnnotation(classReference, null);
      TextAttributesKey kw = PhpHighlightingData.KEYWORD;
      annotation.setTextAttributes(kw);
    }
  }

  public void visitPhpConstantReference(ConstantReference constant) {
    // Constants that PhpLangUtil treats as built-in are colored as keywords. Every other constant
    // reference gets constant coloring on its name node.
    if (PhpLangUtil.isBuiltInConstant(constant)) {
      holder.createInfoAnnotation(constant, null).setTextAttributes(PhpHighlightingData.KEYWORD);
    }
    else {
      ASTNode constantNameNode = constant.getNameNode();
      highlightConstantName(constantNameNode);
    }
  }

  public void visitPhpClass(PhpClass clazz) {
    // Reports a class that has an enclosing PhpClass found through getParentByCondition.
    if (PhpPsiUtil.getParentByCondition(clazz, true, PhpClass.INSTANCEOF) != null) {
      holder.createErrorAnnotation(clazz.getNameNode(), "Class declarations may not be nested");
    }

    String className = clazz.getName();
    if (PhpLangUtil.isPhpReservedClassName(className)) {
      ASTNode nameNode = clazz.getNameNode();
      if (nameNode != null) {
        holder.createErrorAnnotation(nameNode, PhpBundle.message("annotator.reserved.class.name", className));
      }
    }

    // Only the direct superclass is checked for being final.
    PhpClass superClass = clazz.getSuperClass();
    if (superClass != null && superClass.isFinal()) {
      holder.createErrorAnnotation(clazz.getNameNode(), "Class may not inherit from final class");
    } 

    ExtendsList extendsList = clazz.getExtendsList();
    if (extendsList != null) {
      // An interface's extends list must name interfaces, and a class's extends list must name
      // classes. A trait may name nothing there.
      checkClassRefsOfAppropriateType(clazz.isInterface(), extendsList.getReferenceElements());
      if (clazz.isTrait() && extendsList.getReferenceElements().length > 0) {
        holder.createErrorAnnotation(extendsList, "A trait cannot extend a class");
      }

      // A list that has text but contains no class reference, for example the extends keyword
      // alone, is reported as empty.
      if (extendsList.getFirstChild() != null && extendsList.getReferenceElements().length == 0) {
        holder.createErrorAnnotation(extendsList, "Empty extends list");
      }
    }

    ImplementsList implementsList = clazz.getImplementsList();
    if (implementsList != null) {
      // An implements list always expects interfaces, whatever kind the declaring element is.
      checkClassRefsOfAppropriateType(true, implementsList.getReferenceElements());
      if (clazz.isTrait() && implementsList.getReferenceElements().length > 0) {
        holder.createErrorAnnotation(implementsList, "A trait cannot implement an interface");
      }

      if (implementsList.getFirstChild() != null && implementsList.getReferenceElements().length == 0) {
        holder.createErrorAnnotation(implementsList, "Empty implements list");
      }
    }

    // Method names are compared lower-cased, so foo() and FOO() collide, and the second one in
    // declaration order is reported.
    Set<String> methodNames = new THashSet<String>();
    final Method[] methods = clazz.getOwnMethods();
    for (final Method method : methods) {
      String name = method.getName();
      if (name != null && !StringUtil.isEmpty(name)) {
        name = name.toLowerCase();
        final String finalName = name;

        ASTNode nameNode = method.getNameNode();
        if (nameNode != null) {
          // A PhpDocMethod is reported only if a method that is not a PhpDocMethod has the same
          // name anywhere in the array. It is never added to methodNames because of the continue,
          // so PhpDocMethods never clash with each other.
          if (method instanceof PhpDocMethod) {
            if (ContainerUtil.find(methods, new Condition<Method>() {
              @Override
              public boolean value(Method _method) {
                // finalName is lower case but _method.getName() is not, so the names are compared
                // ignoring case.
                return !(_method instanceof PhpDocMethod) && finalName.equalsIgnoreCase(_method.getName());
              }
            }) != null) {
              holder.createErrorAnnotation(nameNode, "Method with same name already defined in this class");
            }
            continue;
          }
          else if (methodNames.contains(name)) {
            holder.createErrorAnnotation(nameNode, "Method with same name already defined in this class");
          }
        }
      }
      methodNames.add(name);
    }

    // Constants, fields found inside a PhpDocComment, and ordinary fields are each kept in their
    // own set. Duplicates are found only within one set and are compared case-sensitively, so
    // const A and $A do not clash.
    Set<String> propNames = new THashSet<String>();
    Set<String> fieldNames = new THashSet<String>();
    Set<String> constantNames = new THashSet<String>();
    final Field[] fields = clazz.getOwnFields();
    for (final Field field : fields) {
      final Set<String> names;
      if (field.isConstant()) {
        names = constantNames;
      }
      else {
        if (field.getParentOfType(PhpDocComment.class) != null) {
          names = propNames;
        }
        else {
          names = fieldNames;
        }
      }
      String name = field.getName();
      if (!StringUtil.isEmpty(name)) {
        if (names.contains(name)) {
          ASTNode nameNode = field.getNameNode();
          if (nameNode != null) {
            holder.createErrorAnnotation(nameNode, (field.isConstant() ? "Constant" : "Field") + " with same name already defined in this class");
          }
        }
        names.add(name);
      }
    }

    if (clazz.isInterface()) {
      // Every non-constant field in an interface is reported, in addition to any duplicate-name
      // error found above.
      for (Field field : fields) {
        if (!field.isConstant()) {
          holder.createErrorAnnotation(field, PhpBundle.message("annotator.interface.member.variable"));
        }
      }
    }
  }

  public void visitPhpFunction(Function function) {
    // A named function whose parent is a CLOSURE expression, as in "$f = function foo() {}", is
    // reported on its name.
    if (!function.isClosure()) {
      PsiElement parent = function.getParent();
      if (parent instanceof PhpExpression && parent.getNode().getElementType() == PhpElementTypes.CLOSURE) {
        ASTNode nameNode = function.getNameNode();
        if (nameNode != null) {
          holder.createErrorAnnotation(nameNode, "Anonymous function expected");
        }
      }
    }
  }

  public void visitPhpMethod(Method method) {
    // A method has a body when it has a GroupStatement child. Exactly one of abstract or body must
    // hold, so an abstract method with a body and a concrete one without a body are both reported.
    boolean hasBody = PsiTreeUtil.getChildOfType(method, GroupStatement.class) != null;
    boolean isAbstract = method.isAbstract();

    if (!isAbstract && !hasBody || isAbstract && hasBody) {
      ASTNode nameNode = method.getNameNode();
      if (nameNode != null) {
        holder.createErrorAnnotation(nameNode, "Method should either have body or be abstract");
      }
    }

    PsiElement last = method.getLastChild();
    // A non-abstract method whose last child is a ";" token gets this error on that token.
    if (!method.isAbstract() && last != null && ";".equals(last.getText())) {
      holder.createErrorAnnotation(last, "Method should not be finished with ';'");
    }

    checkMemberModifiers(method, holder);
  }

  public void visitPhpField(Field field) {
    // The containing class is required here. For constants the name is colored only when a default
    // value exists, and that value is then validated.
    final PsiElement defaultValue = field.getDefaultValue();
    final PhpClass aClass = field.getContainingClass();
    assert aClass != null;
    if (field.isConstant()) {
      if (aClass.isTrait()) {
        holder.createErrorAnnotation(field, "Traits cannot have constants");
      }
      if (defaultValue != null) {
        highlightConstantName(field.getNameNode());
        if (!PhpCodeValidationUtil.isAllowedAsClassConstantValue(defaultValue)) {
          holder.createErrorAnnotation(defaultValue, "expression in not allowed as class constant value");
        }
      }
    }
    else if (defaultValue != null) {
      if (!PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(defaultValue)) {
        holder.createErrorAnnotation(defaultValue, "expression in not allowed as field default value");
      }
    }

    // Modifier checks are skipped for interface members. Their non-constant fields are already
    // reported by visitPhpClass.
    if (!aClass.isInterface()) {
      checkMemberModifiers(field, holder);
    }
  }

  public void visitPhpConstant(final Constant constant) {
    // Only const-keyword constants are checked. Constants that PhpWorkaroundUtil recognises as
    // define() calls are skipped.
    if (!PhpWorkaroundUtil.isDefine(constant)) {
      highlightConstantName(constant.getNameNode());

      PsiElement value = constant.getValue();
      if (value != null && !PhpCodeValidationUtil.isAllowedAsConstantValue(value)) {
        holder.createErrorAnnotation(value, "expression is not allowed as constant value");
      }

      // The nearest PhpNamedElement ancestor must be absent or a namespace, and there must be no
      // enclosing ControlStatement. For example, const X inside a function, or inside an if at
      // file level, is reported.
      PhpNamedElement namedElement = constant.getParentOfType(PhpNamedElement.class);
      if ((namedElement == null) || (namedElement instanceof PhpNamespace)) {
        if (constant.getParentOfType(ControlStatement.class) != null) {
          holder.createErrorAnnotation(constant, "Constants defined using the const keyword must be declared at the top-level scope");
        }
      }
      else {
        holder.createErrorAnnotation(constant, "Constants defined using the const keyword must be declared at the top-level scope");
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
  public void visitPhpModifierList(final PhpModifierList modifierList) {

    PsiElement parent = modifierList.getParent();
    final ASTNode parentNode = parent.getNode();
    final IElementType parentType = parentNode.getElementType();
    // Modifier lists belonging to a CLASS_FIELDS declaration get the field-specific check. Any
    // other list continues through the base dispatch.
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
    // new static is never checked because it cannot be resolved to one class here.
    if (classReference != null && !PhpLangUtil.equalsClassNames("static", classReference.getName())) {
      PsiElement resolvedElement = classReference.resolve();

      // A class reference may resolve to a constructor Method, so the containing class is used
      // instead.
      if (resolvedElement instanceof Method) {
        resolvedElement = ((Method)resolvedElement).getContainingClass();
      }

      if (resolvedElement instanceof PhpClass) {
        PhpClass clazz = (PhpClass)resolvedElement;

        // Only the first matching kind is reported, checked in the order interface, trait,
        // abstract.
        if (clazz.isInterface()) {
          holder.createErrorAnnotation(expression, PhpBundle.message("annotation.new.expression.interface", clazz.getName()));
        }
        else if (clazz.isTrait()) {
          holder.createErrorAnnotation(expression, PhpBundle.message("annotation.new.expression.trait", clazz.getName()));
        }
        else if (clazz.isAbstract()) {
          holder.createErrorAnnotation(expression, PhpBundle.message("annotation.new.expression.abstract", clazz.getName()));
        }
      }
    }
  }

  @Override
  public void visitPhpThrow(PhpThrow throwStatement) {
    final PsiElement argument = throwStatement.getArgument();
    // Only typed arguments are checked. Their completed type must be convertible to the exception
    // type.
    if (argument instanceof PhpTypedElement && !isDerivedFromException(throwStatement.getProject(), ((PhpTypedElement) argument))) {
      holder.createErrorAnnotation(argument, PhpBundle.message("inspection.wrong.exception.type.problem.throw"));
    }
  }

  public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
    // Walks every PSI child of the string literal and reports each one that is not a simple
    // interpolation.
    for (PhpPsiElement psiChild = expression.getFirstPsiChild(); psiChild != null; psiChild = psiChild.getNextPsiSibling()) {
      IElementType prev = psiChild.getPrevSibling().getNode().getElementType();
      // Plain variables and array accesses are always allowed. Field, method and function
      // references are allowed only when the token before them is not DOLLAR_LBRACE. Anything else
      // is reported.
      if ((psiChild instanceof Variable) || (psiChild instanceof ArrayAccessExpression)) {
        continue;
      }
      if (!prev.equals(PhpTokenTypes.DOLLAR_LBRACE) &&
          ((psiChild instanceof FieldReference) || (psiChild instanceof MethodReference) || (psiChild instanceof FunctionReference))) {
        continue;
      }
      holder.createErrorAnnotation(psiChild, "Only simple expressions are allowed");
    }
    // Continues the base dispatch after checking the interpolated parts.
    super.visitPhpStringLiteralExpression(expression);
  }

  private void highlightConstantName(ASTNode constantNameNode) {
    // Tolerates a null name node so that callers can pass getNameNode() without checking it.
    if (constantNameNode != null) {
      final Annotation annotation = holder.createInfoAnnotation(constantNameNode, null);
      annotation.setTextAttributes(PhpHighlightingData.CONSTANT);
    }
  }

  private static boolean isDerivedFromException(@NotNull Project project, @NotNull PhpTypedElement typedElement) {
    // The type is completed first. PhpIndex then answers whether it is convertible to the
    // exception type, which requires the class hierarchy.
    PhpType completedType = PhpRefactoringUtil.getCompletedType(typedElement, project);
    return PhpType.EXCEPTION.isConvertibleFrom(completedType, PhpIndex.getInstance(project));
  }

  private static void checkBreakOrContinue(final StatementWithArgument breakOrContinue, AnnotationHolder holder) {
    PsiElement argument = breakOrContinue.getArgument();
    Integer arg;
    // A break with no argument means depth 1. A non-constant argument makes toInt return null.
    if (argument == null) {
      arg = 1;
    }
    else {
      arg = PhpCodeInsightUtil.toInt(argument);
    }

    Statement loopStatement;
    // When the argument is not a constant, at least one enclosing loop is still required, and the
    // message shows "any". For example, "break 2" inside a single loop finds no loop at depth 2
    // and is reported with 2.
    if (arg == null) {
      // non-constant argument: require at least one enclosing loop
      loopStatement = PhpPsiUtil.getLoopStatement(breakOrContinue, 1);
    }
    else {
      loopStatement = PhpPsiUtil.getLoopStatement(breakOrContinue, arg);
    }

    if (loopStatement == null) {
      holder.createErrorAnnotation(breakOrContinue, PhpBundle.message("annotator.cannot.break.continue", arg != null ? arg : "any"));
    }
  }

  private static void checkMemberModifiers(PhpClassMember member, AnnotationHolder holder) {
    // A method's modifier list is its first PSI child. A field's modifier list is the first child
    // of its parent declaration, so all fields declared together share one list.
    final PsiElement modifierList = member instanceof Method ? member.getFirstPsiChild() : member.getParent().getFirstChild();
    ASTNode[] nodes = modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS);

    int staticMod = 0;
    int visibilityMod = 0;
    int abstractnessMod = 0;
    int finalityMod = 0;

    // Counters grow as the modifier tokens are scanned in order, so each repeated modifier after
    // its first occurrence is reported on its own token. For example, in "public public function
    // f()" the second public brings visibilityMod to 2.
    for (final ASTNode node : nodes) {
      final IElementType type = node.getElementType();
      if (type == PhpTokenTypes.kwSTATIC) {
        ++staticMod;
      }
      else if (type == PhpTokenTypes.kwABSTACT) {
        if (member instanceof Method) {
          // The processor reports an abstract super method declared in a class that is not an
          // interface and then returns false. abstractnessMod is incremented only when
          // processSuperMethods returns true.
          if (PhpClassHierarchyUtils.processSuperMethods((Method)member, new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
            @Override
            public boolean process(Method superMethod, PhpClass subClass, PhpClass baseClass) {
              if (superMethod.isAbstract() && !superMethod.getContainingClass().isInterface()) {
                holder.createErrorAnnotation(node.getPsi(), "Can't inherit abstract function");
              }
              return false;
            }
          }, false)) {
            ++abstractnessMod;
          }
        }
      }
      else if (type == PhpTokenTypes.kwFINAL) {
        ++finalityMod;
      }
      else if (PhpTokenTypes.tsVISIBILITY_MODIFIERS.contains(type)) {
        ++visibilityMod;
      }

      // Runs for each token after the counters are updated. In an interface, once any abstract,
      // final or non-public visibility modifier has been counted, that token and every later one
      // are reported.
      final PhpClass containingClass = member.getContainingClass();
      if (containingClass != null && containingClass.isInterface()
        && (abstractnessMod > 0 || finalityMod > 0 ||
            visibilityMod > 0 && !member.getModifier().isPublic())) {
        holder.createErrorAnnotation(node.getPsi(), "Access type for interface member must be omitted");
      }
      else if (type == PhpTokenTypes.kwSTATIC && staticMod > 1 || type == PhpTokenTypes.kwABSTACT && abstractnessMod > 1 ||
               type == PhpTokenTypes.kwFINAL && finalityMod > 1 || PhpTokenTypes.tsVISIBILITY_MODIFIERS.contains(type) && visibilityMod > 1) {
        holder.createErrorAnnotation(node.getPsi(), "Multiple modifiers are not allowed");
      }
    }
  }

  private static void checkFieldsModifiers(final PhpModifierList modifierList, final AnnotationHolder holder) {
    final ASTNode modifierListNode = modifierList.getNode();
    // findChildByType reports only the first abstract and the first final token in a field list.
    final ASTNode abstractNode = modifierListNode.findChildByType(PhpTokenTypes.kwABSTACT);
    if (abstractNode != null) {
      holder.createErrorAnnotation(abstractNode, "Fields cannot be declared abstract");
    }
    final ASTNode finalNode = modifierListNode.findChildByType(PhpTokenTypes.kwFINAL);
    if (finalNode != null) {
      holder.createErrorAnnotation(finalNode, "Fields cannot be declared final");
    }
  }

  private void checkClassRefsOfAppropriateType(boolean expectingInterfaces, ClassReference[] referenceElements) {
    // Unresolved references are skipped. A reference is reported only when the resolved element's
    // interface-ness differs from what the list expects.
    for (ClassReference classRef : referenceElements) {
      PsiElement element = classRef.resolve();
      if (element instanceof PhpClass && ((PhpClass)element).isInterface() != expectingInterfaces) {
        holder.createErrorAnnotation(classRef, PhpBundle.message(
          expectingInterfaces ? "php.annotator.expecting.interface" : "php.annotator.expecting.class"));
      }
    }
  }

  /**
   * Finds duplicate goto labels within one function scope. Labels are compared by their exact
   * text.
   */
  private class PhpLabelDuplicateCheckerVisitor extends PhpRecursiveElementVisitor {
    final Set<String> labels = new THashSet<String>();
    private final PsiElement myRoot;

    public PhpLabelDuplicateCheckerVisitor(PsiElement root) {
      myRoot = root;
    }

    public void visitElement(PsiElement element) {
      // A nested function gets a fresh checker with its own label set, and the outer walk does not
      // descend into it. This keeps labels inside a function from clashing with labels outside it.
      if (element != myRoot && element instanceof Function) {
        element.accept(new PhpLabelDuplicateCheckerVisitor(element));
        return;
      }
      ASTNode labelNode = element.getNode();

      // A label node is recorded and never descended into. Every other element is walked
      // recursively through the base class.
      if (labelNode != null && labelNode.getElementType() == PhpElementTypes.GOTO_LABEL) {
        String label = element.getText();
        if (labels.contains(label)) {
          holder.createErrorAnnotation(element, "Label with same name already defined in current scope");
        }
        labels.add(label);
      }
      else {
        super.visitElement(element);
      }
    }
  }

}
