/*
 * Checks that user-declared magic methods in a fixed case-insensitive name set keep a signature
 * compatible with the same-named method declared on the class that
 * `PhpClassHierarchyUtils.getObject` returns. A mismatched return type is reported on the return
 * type. A mismatched parameter list is reported on the offending parameter, or on the method name
 * when no parameter is singled out. A public helper uses the same name set to decide whether
 * generated magic methods should carry types.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIncorrectMagicMethodSignatureInspection extends PhpInspection {

  /**
   * Compares with `compareToIgnoreCase`, so names such as `__TOSTRING` or `__tostring` also count
   * as members.
   */
  private static final Set<String> PHP8_CHECKED_MAGIC_METHODS = new TreeSet<String>(String::compareToIgnoreCase) {{
    addAll(Arrays.asList("__callStatic", "__set", "__call", "__get", "__isset", "__unset", "__toString", "__debugInfo", "__serialize",
                         "__unserialize", "__wakeup", "__sleep", "__set_state", "__clone"));
  }};

  /**
   * Returns true for names outside the set and for `__serialize`/`__unserialize` at any level.
   * Other checked names return true only from PHP 8.0. For example, `__get` at 7.4 gives false,
   * while `__construct` at 7.4 gives true.
   */
  public static boolean shouldGenerateTypesForMagicMethod(@NotNull Project project, @NotNull Method method) {
    if (!PHP8_CHECKED_MAGIC_METHODS.contains(method.getName())) {
      return true;
    }
    if ("__serialize".equalsIgnoreCase(method.getName()) || "__unserialize".equalsIgnoreCase(method.getName())) {
      return true;
    }

    if (PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP800)) {
      return true;
    }
    else {
      // no types in prior versions than PHP 8.0 for magic methods
      return false;
    }
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        String methodName = method.getName();
        if (!PHP8_CHECKED_MAGIC_METHODS.contains(methodName)) return;
        Project project = method.getProject();
        PhpClass object = PhpClassHierarchyUtils.getObject(project);
        if (object == null) return;
        // Methods with no matching declaration on that class are not checked at all.
        Method magicMethodStub = object.findOwnMethodByName(methodName);
        if (magicMethodStub == null) return;

        // The expected type is the template's declared return type, globalized. A method without a
        // return type declaration is not reported here.
        PhpReturnType returnType = (PhpReturnType)method.getTypeDeclaration();
        PhpType type = magicMethodStub.getDeclaredType().global(project);
        if (returnType != null && !PhpHierarchyChecksInspection.compatibleByReturnType(project, returnType, type).isCompatible()) {
          holder.registerProblem(returnType,
                                 PhpBundle.message("inspection.message.return.type.declaration.must.be.compatible.with", methodName, type));
        }

        // `second` is the parameter where compatibility broke; it may be null, and then the method
        // name is highlighted instead.
        Pair<PhpHierarchyChecksInspection.Compatibility, @Nullable Parameter> parameterCompatibility = PhpHierarchyChecksInspection.checkDeclarationsCompatibility(magicMethodStub, method);
        Parameter parameter = parameterCompatibility.second;
        if (!parameterCompatibility.first.isCompatible() && !shouldSkipParameterCheck(parameter, method)) {
          @Nullable PsiElement nodeToHighlight = parameter != null ? parameter : method.getNameIdentifier();
          if (nodeToHighlight != null) {
            holder.registerProblem(nodeToHighlight,
                                   PhpBundle.message("inspection.message.declaration.should.be.compatible.with", compatibleParamsText(magicMethodStub)));
          }
        }
      }
    };
  }

  /**
   * Skips the report only when the offending parameter is the very same element as the method's
   * parameter at index 1 (the value argument of `__set`). Mismatches in the first parameter are
   * still reported.
   */
  private static boolean shouldSkipParameterCheck(@Nullable Parameter parameter, @NotNull Method method) {
    // The second parameter of __set is not checked.
    return method.getName().equalsIgnoreCase("__set") &&
           parameter != null &&
           parameter == method.getParameter(1);
  }

  /**
   * Builds the expected-signature text from the template's name followed by its formatted
   * parameter list.
   */
  private static String compatibleParamsText(@NotNull Method superMethod) {
    return PhpPresentationUtil.formatParameters(new StringBuilder().append(superMethod.getName()), superMethod.getParameters()).toString();
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }
}
