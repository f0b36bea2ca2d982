/*
 * Static helpers shared by the PHP refactorings. They include predicates that decide whether a PSI
 * element can be extracted or used as a value, visitors that scan an expression for references or
 * local variables, and small queries about methods, fields and parameters. One routine adds fields
 * assigned from constructor parameters. The helpers keep no state; the visitors collect their
 * answer in a one-element array because an anonymous class cannot assign a captured local.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpRefactoringUtil {
  private PhpRefactoringUtil() {
  }

  /**
   * Closures are the only non-PhpExpression elements accepted. Among PhpExpressions, a variable
   * that is itself being declared, as $var in $var = $some, is rejected, and so is an array index.
   */
  public static boolean isExpression(@NotNull PsiElement element) {
    if (!(element instanceof PhpExpression)) {
      // closures count as expressions
      if (element instanceof Function) {
        return ((Function)element).isClosure();
      }
      return false;
    }
    // PhpExpression
    if (element instanceof Variable) {
      // $var = $some;
      // it isn't expression
      if (((Variable)element).isDeclaration()) {
        return false;
      }
    }
    // PhpExpression
    if (element instanceof ArrayIndex) {
      return false;
    }
    return true;
  }

  /**
   * Adds one rule to isExpression: self-like class references cannot stand as a value.
   */
  public static boolean canBeAssignmentValue(@NotNull PsiElement element) {
    if (!isExpression(element)) {
      return false;
    }
    if (element instanceof ClassReference) {
      // self-like class references can't be used as a value
      return !PhpLangUtil.isSelfReference((ClassReference)element);
    }
    return true;
  }

  /**
   * True only when the context is not physical and its physical element is a STRING-typed literal
   * whose text opens with a double quote, where PHP expands embedded variables. Single-quoted
   * literals give false.
   */
  public static boolean isEmbedVariableAllowed(@NotNull PhpIntroduceContext introduceContext) {
    final PsiElement physicalElement = introduceContext.getPhysicalElement();
    if (!introduceContext.isPhysical() &&
        physicalElement instanceof StringLiteralExpression &&
        PhpElementTypes.STRING.equals(physicalElement.getNode().getElementType())) {
      return physicalElement.getText().charAt(0) == '"';
    }
    return false;
  }

  public static boolean isScalarExpressions(@NotNull PsiElement expression) {
    if (!(expression instanceof PhpExpression)) {
      return false;
    }
    return PhpType.isScalar(((PhpExpression)expression).getType(), expression.getProject());
  }

  /**
   * Fails on any PhpReference, except constant references when allowConstantReference is set and
   * class constant references when allowClassConstantReference is set. Once a failure is seen,
   * children are no longer visited.
   */
  public static boolean isReferenceFreeExpression(@NotNull PsiElement expression,
                                                  final boolean allowConstantReference,
                                                  final boolean allowClassConstantReference) {
    final boolean[] result = {true};
    expression.accept(new PhpElementVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        if (element instanceof PhpReference && (!allowConstantReference || !(element instanceof ConstantReference)) &&
            (!allowClassConstantReference || !(element instanceof ClassConstantReference))) {
          result[0] = false;
        }
        if (result[0]) {
          element.acceptChildren(this);
        }
      }
    });
    return result[0];
  }

  /**
   * Reports whether any Variable occurs in the expression, and stops descending after the first
   * hit.
   */
  public static boolean containsLocalVariables(@NotNull PsiElement expression) {
    final boolean[] result = {false};
    expression.accept(new PhpElementVisitor() {
      @Override
      public void visitPhpVariable(Variable variable) {
        result[0] = true;
      }

      // Because this does not recurse, variables inside a field reference, such as $this in
      // $this->x, are not counted.
      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        // don't accept fields
      }

      @Override
      public void visitElement(PsiElement element) {
        if (!result[0]) {
          element.acceptChildren(this);
        }
      }
    });
    return result[0];
  }
  
  /**
   * Resolves the element's type in project scope via global and asserts that the result is
   * non-null.
   */
  @NotNull
  public static PhpType getCompletedType(@NotNull PhpTypedElement typedElement, Project project) {
    final PhpType type = typedElement.getType().global(project);
    assert type != null;
    return type;
  }

  /**
   * Gives the naming prefixes for method and field references, and an empty array for any other
   * reference.
   */
  public static String[] getPrefixesByReference(PhpReference reference) {
    if (reference instanceof MethodReference) {
      return PhpLangUtil.METHOD_PREFIXES;
    }
    if (reference instanceof FieldReference) {
      return PhpLangUtil.FIELD_PREFIXES;
    }
    return ArrayUtil.EMPTY_STRING_ARRAY;
  }

  /**
   * Only methods and fields can be static; any other element yields false.
   */
  public static boolean isStatic(@NotNull final PsiElement method) {
    if (method instanceof Method) {
      return ((Method)method).isStatic();
    }
    if (method instanceof Field) {
      return ((Field)method).getModifier().isStatic();
    }
    return false;
  }

  public static boolean isFunction(@NotNull final PsiElement element) {
    return (element instanceof Function) && !(element instanceof Method);
  }

  /**
   * Compares by identity with the class's constructor, so a method outside a class, or any method
   * of a class without a constructor, never counts as one.
   */
  public static boolean isConstructor(@NotNull final Method method) {
    final PhpClass containingClass = method.getContainingClass();
    if (containingClass != null) {
      final Method constructor = containingClass.getConstructor();
      return constructor != null && (method == constructor);
    }
    return false;
  }

  @NotNull
  public static PsiElement getFirstNotFieldChild(@NotNull final PhpClass clazz) {
    // Starts two PSI siblings after the class's first PSI child, then skips every consecutive
    // class-constant and field list. It returns the element that follows them, or the last such
    // list when nothing follows.
    PhpPsiElement firstChild = clazz.getFirstPsiChild().getNextPsiSibling().getNextPsiSibling();
    assert firstChild != null;
    PhpPsiElement lastField = null;
    while (firstChild != null &&
           (PhpElementTypes.CLASS_CONSTANTS == firstChild.getNode().getElementType() ||
            (PhpElementTypes.CLASS_FIELDS == firstChild.getNode().getElementType()))) {
      lastField = firstChild;
      firstChild = firstChild.getNextPsiSibling();
    }
    PsiElement nextSibling =
      firstChild == null ? (lastField != null ? lastField : null) :
      firstChild;
    if (nextSibling != null) {
      return nextSibling;
    }
    assert false;
    return null;
  }

  @NotNull
  public static String getParameterTypeDeclarationString(Parameter parameter) {
    // The parameter's first child holds its type when one is declared; text starting with $ or &
    // means there is none. For example, "array $x" gives "array", while "$x" or "&$x" gives "".
    final PsiElement typeElement = parameter.getFirstChild();
    final String typeText = typeElement.getText();
    String s = (StringUtil.isEmpty(typeText) || typeText.startsWith("$") || typeText.startsWith("&")) ? "" : typeText.trim();
    assert s != null;
    return s;
  }

  /**
   * Adds a private field for each parameter that has no same-named field, and appends $this->name
   * = $name; to the constructor body in parameter order. Nothing happens when there are no
   * parameters or when the constructor has no group statement.
   */
  public static void initializeFieldsByParameters(@NotNull PhpClass clazz, @NotNull Collection<Parameter> parameters) {
    if (parameters.isEmpty()) {
      return;
    }

    Method constructor = clazz.getConstructor();
    PsiElement groupStatement = PhpPsiUtil.getChildByCondition(constructor, GroupStatement.INSTANCEOF);
    if (groupStatement != null) {
      // First create fields
      Set<String> fieldNames = new THashSet<String>();
      for (Field field : clazz.getFields()) {
        fieldNames.add(field.getName());
      }
      List<PsiElement> typedFields = new ArrayList<PsiElement>();
      for (Parameter parameter : parameters) {
        String parameterName = parameter.getName();
        if (!fieldNames.contains(parameterName)) {
          PhpPsiElement field = PhpPsiElementFactory.createPhpPsiFromText(
            clazz.getProject(), PhpElementTypes.CLASS_FIELDS, "class A { private $" + parameterName + ";}");
          PsiElement newField = PhpCodeEditUtil.insertClassMember(clazz, field);

          PhpType type = parameter.getType().global(clazz.getProject());

          // Only fields whose parameter type resolves to a complete, non-empty type later get a
          // doc comment.
          if (type.isComplete() && !type.isEmpty()) {
            typedFields.add(newField);
          }
        }

        // Generate assignment expressions
        AssignmentExpression assignmentExpression = PhpPsiElementFactory.createPhpPsiFromText(
          clazz.getProject(), AssignmentExpression.class, "$this->" + parameterName + " = $" + parameterName + ";");
        // The semicolon is the sibling after the parsed assignment, so copying the range keeps it.
        // Inserting before the body's last child places each new statement after the ones added
        // earlier.
        PsiElement semicolon = assignmentExpression.getNextSibling();
        assert semicolon != null;
        groupStatement.addRangeBefore(assignmentExpression, semicolon, groupStatement.getLastChild());
      }
      // Generate fields PhpDocs
      for (PsiElement field : typedFields) {
        final PhpDocComment comment = PhpDocCommentGenerator.constructDocComment(clazz.getProject(), field);
        assert comment != null;
        field.getParent().addBefore(comment, field);
      }
    }
  }
}
