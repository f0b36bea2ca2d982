/*
 * Flags PHP 8.0+ functions and methods declared to return exactly mixed when their inferred type
 * resolves without unknown parts and yields a hint other than mixed. It offers to change the
 * declaration to the type parsed back from that hint. For a method, a narrower type is offered
 * only when each overriding method that declares a return type is compatible with it.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeReturnTypeQuickFix;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMixedReturnTypeCanBeReducedInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        // A null or empty hint means there is nothing to report.
        String hint = getReducedMixedTypeHint(function);
        if (StringUtil.isNotEmpty(hint)) {
          PhpReturnType declaration = function.getTypeDeclaration();
          // A non-empty hint requires the declared type to equal mixed, so a declaration is
          // present here.
          assert declaration != null;
          holder.registerProblem(declaration, PhpBundle.message("inspection.message.type.can.be.reduced.to", hint),
                                 new PhpChangeReturnTypeQuickFix(holder.getProject(), PhpType.MIXED, createTypeFromHint(hint)));
        }
      }

      @Override
      public void visitPhpMethod(Method method) {
        if (!(method instanceof PhpDocMethod)) {
          visitPhpFunction(method);
        }
      }
    };
  }

  private static @NlsSafe String getReducedMixedTypeHint(Function function) {
    // Resolved globally only for the hasUnknown test. The hint below is built from the unresolved
    // type, which createTypeHint resolves itself.
    PhpType inferredType = function.getInferredType().global(function.getProject());

    if (function.getDeclaredType().equals(PhpType.MIXED) && !inferredType.hasUnknown()) {
      String hint = PhpMissingReturnTypeInspection.createTypeHint(function, function.getInferredType());

      // A hint of mixed would reduce nothing.
      if (StringUtil.isNotEmpty(hint) && !hint.equals("mixed")) {
        if (function instanceof Method) {
          PhpType type = createTypeFromHint(hint);
          if (!typeIsCompatibleWithChildrenReturnType(type, (Method)function)) {
            return null;
          }
        }
        return hint;
      }
    }
    return null;
  }

  private static @NotNull PhpType createTypeFromHint(String hint) {
    return PhpChangeSignatureDialog.getTypeFromPresentation(hint, null);
  }

  /**
   * Overriding methods without a declaration count as compatible. For example, a child declaring
   * int is tested against the new parent type, such as int|string.
   */
  private static boolean typeIsCompatibleWithChildrenReturnType(PhpType superMethodNewReturnType, Method superMethod) {
    // The Ref holds the result because the lambda cannot assign a local; it keeps the result of
    // the last processed child.
    Ref<Boolean> res = new Ref<>(true);
    Project project = superMethod.getProject();

    PhpClassHierarchyUtils
      .processOverridingMethods(superMethod, (childMethod, subClass, baseClass) -> {
        PhpReturnType declaration = childMethod.getTypeDeclaration();
        res.set(declaration == null ||
                PhpHierarchyChecksInspection.getCompatibility(project, childMethod, superMethodNewReturnType, childMethod.getDeclaredType()).isCompatible());
        return res.get();
      });
    return res.get();
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Declared mixed return types exist only from PHP 8.0 on.
    return PhpLanguageLevel.PHP800;
  }
}
