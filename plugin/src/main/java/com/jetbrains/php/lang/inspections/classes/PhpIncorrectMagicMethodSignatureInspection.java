/*
 * Reports PHP magic methods whose return type or parameters do not match the declaration of the
 * same-named method on the class returned by PhpClassHierarchyUtils.getObject. A case-insensitive
 * name set selects which magic methods are checked at all, and the same set drives the public
 * helpers that other code can use to decide about generating types. For each checked method the
 * visitor compares the declared return type first, then the parameter list, and can report both
 * problems on one method.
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
   * The comparator makes lookups ignore case, matching PHP method names, so "__TOSTRING" and
   * "__toString" are the same entry and duplicates in the lists collapse.
   */
  private static final Set<String> PHP8_CHECKED_MAGIC_METHODS =
    new TreeSet<>(String::compareToIgnoreCase) {
      {
        addAll(Arrays.asList("__callStatic", "__set", "__call", "__get", "__isset", "__unset", "__toString", "__debugInfo"));
        addAll(Arrays.asList("__serialize", "__unserialize", "__wakeup", "__sleep", "__set_state", "__clone"));
      }
    };

  /**
   * Returns false only for a checked magic method other than __serialize and __unserialize when
   * the project language level is below PHP 8.0; for example __toString at PHP 7.4 gives false,
   * __toString at 8.0 gives true, and __construct gives true at any level.
   */
  public static boolean shouldGenerateTypesForMagicMethod(@NotNull Project project, @NotNull Method method) {
    if (!isCheckedMagicMethod(method)) return true;
    if ("__serialize".equalsIgnoreCase(method.getName()) || "__unserialize".equalsIgnoreCase(method.getName())) return true;
    if (PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP800)) return true;
    return false;
  }

  public static boolean isCheckedMagicMethod(final @NotNull Method method) {
    return PHP8_CHECKED_MAGIC_METHODS.contains(method.getName());
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        // Unchecked names skip every lookup below.
        if (!isCheckedMagicMethod(method)) return;

        Project project = method.getProject();
        PhpClass object = PhpClassHierarchyUtils.getObject(project);
        // Without the object class or its own stub for this name there is nothing to compare
        // against, so nothing is reported.
        if (object == null) return;

        String methodName = method.getName();
        Method magicMethodStub = object.findOwnMethodByName(methodName);
        if (magicMethodStub == null) return;

        PhpReturnType returnType = method.getTypeDeclaration();
        PhpType type = magicMethodStub.getDeclaredType();

        // A method without a declared return type is not reported here; only an explicit
        // declaration that conflicts with the stub's declared type is highlighted.
        if (returnType != null) {
          if (!PhpHierarchyChecksInspection.compatibleByReturnType(project, method, type).isCompatible()) {
            holder.registerProblem(returnType, PhpBundle
              .message("inspection.message.return.type.declaration.must.be.compatible.with", methodName, type.global(project)));
          }
        }

        Pair<PhpHierarchyChecksInspection.@NotNull Compatibility, @Nullable Parameter> parameterCompatibility =
          PhpHierarchyChecksInspection.checkDeclarationsCompatibility(magicMethodStub, method);
        Parameter parameter = parameterCompatibility.second;
        // Either a compatible signature or a mismatch that falls on the second __set parameter
        // ends the check without a report.
        if (parameterCompatibility.first.isCompatible() ||
            shouldSkipParameterCheck(parameter, method)) {
          return;
        }

        // A mismatch with no offending parameter is reported on the method name instead; if that
        // identifier is missing as well, nothing is registered.
        PsiElement nodeToHighlight = parameter != null ? parameter : method.getNameIdentifier();
        if (nodeToHighlight != null) {
          holder.registerProblem(nodeToHighlight,
                                 PhpBundle.message("inspection.message.declaration.should.be.compatible.with",
                                                   compatibleParamsText(magicMethodStub)));
        }
      }
    };
  }

  /**
   * Compares by identity with the parameter at index 1, so it only matches when the reported
   * mismatch is the value argument of __set itself.
   */
  private static boolean shouldSkipParameterCheck(final @Nullable Parameter parameter, final @NotNull Method method) {
    return method.getName().equalsIgnoreCase("__set") && parameter != null && parameter == method.getParameter(1);
  }

  /**
   * The message shows the expected signature as the stub's name followed by its formatted
   * parameter list.
   */
  private static String compatibleParamsText(@NotNull Method superMethod) {
    return PhpPresentationUtil.formatParameters(new StringBuilder(superMethod.getName()), superMethod.getParameters())
      .toString();
  }

  /**
   * Declares PHP 8.0 as the inspection's minimum supported language level.
   */
  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }
}
