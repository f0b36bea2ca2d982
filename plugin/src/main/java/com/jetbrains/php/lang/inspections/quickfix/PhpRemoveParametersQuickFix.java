/*
 * Removes a parameter from a PHP function or method by running the change-signature refactoring
 * rather than editing the text directly. applyFix finds the parameter enclosing the reported
 * element and the function that owns it, then hands both to removeParameters. removeParameters
 * keeps every other parameter, paired with its old position, and reruns the signature with the
 * same name, visibility and return type, so only the parameter list changes.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoveParametersQuickFix implements LocalQuickFix {
  @Override
  public @Nls @NotNull String getName() {
    return "Remove unused parameter";
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return getName();
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    Parameter psiParameter = PsiTreeUtil.getParentOfType(descriptor.getPsiElement(), Parameter.class);
    Function function = PsiTreeUtil.getParentOfType(psiParameter, Function.class);
    // If the reported element is not inside a parameter of a function, the fix does nothing.
    if (psiParameter != null && function != null) {
      removeParameters(function, ContainerUtil.set(psiParameter));
    }
  }

  /**
   * Protected and set-based, so more than one parameter can be dropped in one signature change.
   */
  protected void removeParameters(final @NotNull Function function, final @NotNull Set<Parameter> parametersToDelete) {
    final Parameter[] oldParameters = function.getParameters();
    // Capacity assumes one parameter is removed, which is the case from applyFix.
    final List<PhpParameterInfo> infos = new ArrayList<>(oldParameters.length - 1);
    for (int i = 0; i < oldParameters.length; i++) {
      if (!parametersToDelete.contains(oldParameters[i])) {
        // Each kept parameter keeps its original index: for (a, b, c) with b deleted, the list is
        // (0, a) and (2, c).
        infos.add(new PhpParameterInfo(i, oldParameters[i]));
      }
    }
    new PhpChangeSignatureProcessor(
      function.getProject(),
      new PhpMethodDescriptor(function),
      getVisibility(function),
      function.getName(),
      getReturnType(function),
      ContainerUtil.toArray(infos, PhpParameterInfo[]::new),
      Collections.emptySet(),
      false).run();
  }

  private static @Nullable String getReturnType(@NotNull Function function) {
    PsiElement returnType = function.getReturnType();
    return returnType != null ? returnType.getText() : null;
  }

  /**
   * Only methods carry an access modifier, so plain functions give null.
   */
  private static @Nullable String getVisibility(@Nullable Function function) {
    return function instanceof Method ? ((Method)function).getAccess().toString() : null;
  }

  /**
   * False, so the platform does not wrap applyFix in a write action; the processor starts its own.
   */
  @Override
  public boolean startInWriteAction() {
    return false;
  }
}
