package com.jetbrains.php.refactoring;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRefactoringUtil {

  private PhpRefactoringUtil() {}

  /**
   * Use this logic for filter non expression from candidates.
   * For example, we don't allow select array index value as refactoring scope.
   * But we can select array index and extract variable from it.
   *
   * @param element current element
   * @return is expression
   */
  public static boolean isExpression(@NotNull PsiElement element) {
    if (!(element instanceof PhpExpression)) {
      if (element instanceof Function) {
        // A closure is not a PhpExpression but can still be selected as a value.
        return((Function) element).isClosure();
      }
      return false;
    }
    // A variable in declaring position is not treated as a value.
    if (element instanceof Variable && ((Variable)element).isDeclaration()) {
      return false;
    }

    if (element instanceof ArrayIndex) {
      return false;
    }
    return true;
  }

  /**
   * Wrapper for check current element could access on right part of assignment.
   *
   * @param element element to check
   * @return can be assignment value
   */
  public static boolean canBeAssignmentValue(@NotNull PsiElement element) {
    // only for expression
    if (!isExpression(element)) {
      return false;
    }

    if (element instanceof ClassReference) {
      // A self reference can't be the right-hand side of an assignment, and every other expression
      // can.
      return !PhpLangUtil.isSelfReference((ClassReference) element);
    }
    return true;
  }

  /**
   * Construction ${var}, {$var} allowed only in physical string literal.
   *
   * @param introduceContext introduce context
   * @return embed variable allowed
   */
  public static boolean isEmbedVariableAllowed(@NotNull PhpIntroduceContext introduceContext) {
    // Embedding is possible only for a non-physical context, meaning a selection inside a literal.
    // A physical selection always gets false.
    if (!(introduceContext.isPhysical())) {
      // current selection is inside string literal
      final PsiElement element = introduceContext.getPhysicalElement();
      if (element instanceof StringLiteralExpression &&
          PhpElementTypes.STRING.equals(element.getNode().getElementType())) {
        // only for double quotation strings
        return '"' == element.getText().charAt(0);
      }
    }
    return false;
  }

  /**
   * Logic allow only scalar expression for constant refactoring purposes.
   *
   * @param expression expression
   * @return is scalar expression
   */
  public static boolean isScalarExpressions(@NotNull PsiElement expression) {
    if (!(expression instanceof PhpExpression)) {
      return false;
    }
    return PhpType.isScalar(((PhpExpression) expression).getType(), expression.getProject());
  }

  /**
   * @param element expression to check
   * @param allowConstantReference whether constant references are permitted
   * @param allowClassConstantReference whether class constant references are permitted
   * @return reference free expression
   */
  public static boolean isReferenceFreeExpression(@NotNull PsiElement element, final boolean allowConstantReference, final boolean allowClassConstantReference) {
    // A one-element array lets the anonymous visitor write the flag, because a captured local must
    // be effectively final.
    final boolean[] result = {true};

    // dive into all PSI Children
    element.accept(new PhpElementVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        // any reference not explicitly allowed makes the expression non-free
        if (element instanceof PhpReference) {
            // A reference fails unless its kind is allowed. For example, with only constant
            // references allowed, FOO passes but A::FOO and a method call make the result false.
            if ((!allowConstantReference || !(element instanceof ConstantReference)) &&
              (!allowClassConstantReference || !(element instanceof ClassConstantReference))) {
              result[0] = false;
            }
        }

        // Once a disallowed reference is found, descent stops and the flag stays false.
        if (result[0]) {
          element.acceptChildren(this);
        }
      }
    });

    return result[0];
  }

  /**
   * If expression contains local variable it may could't be extracted from this function state.
   *
   * @param element expression to check
   * @return contains local variable
   */
  public static boolean containsLocalVariables(@NotNull PsiElement element) {
    final boolean[] result = {false};

    // dive into all PSI Children
    element.accept(new PhpElementVisitor() {
      @Override
      public void visitPhpVariable(Variable var) {
        // check local variable
        result[0] = true;
      }

      @Override
      public void visitPhpFieldReference(FieldReference reference) {
        // field references are skipped
      }

      @Override
      public void visitElement(PsiElement element) {
        // Descent stops at the first variable found.
        if (!result[0]) {
          element.acceptChildren(this);
        }
      }
    });

    return result[0];
  }
  
  @NotNull
  public static PhpType getCompletedType(@NotNull PhpTypedElement typedElement, Project project) {
    PhpType type = typedElement.getType().global(project);
    assert(type != null);
    return type;
  }

  public static String[] getPrefixesByReference(PhpReference reference) {
    if (reference instanceof MethodReference) {
      return PhpLangUtil.METHOD_PREFIXES;
    }
    if (reference instanceof FieldReference) {
      return PhpLangUtil.FIELD_PREFIXES;
    }

    // Other reference kinds get an empty array, never null.
    return ArrayUtil.EMPTY_STRING_ARRAY;
  }

  public static boolean isStatic(@NotNull PsiElement element) {
    if (element instanceof Method) {
      return ((Method) element).isStatic();
    }
    if (element instanceof Field) {
      return ((Field) element).getModifier().isStatic();
    }
    return false;
  }

  public static boolean isFunction(@NotNull PsiElement element) {
    // Methods are Functions too, so they are excluded here.
    if (element instanceof Function && !(element instanceof Method)) {
      return true;
    }
    return false;
  }

  public static boolean isConstructor(@NotNull Method method) {
    PhpClass clazz = method.getContainingClass();
    if (clazz == null) {
      return false;
    }
    Method ctor = clazz.getConstructor();
    // The constructor is matched by identity, not by name.
    return ctor != null && method == ctor;
  }

  @NotNull
  public static PsiElement getFirstNotFieldChild(@NotNull PhpClass clazz) {
    // The search starts at the third PSI child of the class, and the first two are assumed to
    // exist.
    final PhpPsiElement children = clazz.getFirstPsiChild().getNextPsiSibling().getNextPsiSibling();
    assert children != null;

    PhpPsiElement temp = null;
    PhpPsiElement element = children;

    // skip leading constant and field declarations
    while (element != null && (PhpElementTypes.CLASS_CONSTANTS == element.getNode().getElementType()
        || PhpElementTypes.CLASS_FIELDS == element.getNode().getElementType())) {
      temp = element;
      element = element.getNextPsiSibling();
    }

    // This returns the first child after the leading constant and field blocks. If there are only
    // such blocks, the last of them is returned instead.
    if (element != null) {
      return element;
    }
    if (temp != null) {
      return temp;
    }

    assert false;

    return null;
  }

  @Nullable
  public static Method findOwnMethodByName(@NotNull PhpClass phpClass, @NotNull String methodName) {
    // The first match in getOwnMethods order is returned, or null when nothing matches.
    Method[] methods = phpClass.getOwnMethods();
    for (Method method : methods) {
      if (method != phpClass && PhpLangUtil.equalsMethodNames(methodName, method.getName())) {
        return method;
      }
    }
    return null;
  }
}
