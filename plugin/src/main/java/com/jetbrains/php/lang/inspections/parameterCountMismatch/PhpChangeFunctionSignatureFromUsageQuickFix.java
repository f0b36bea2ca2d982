/*
 * Offers and applies a fix for a call whose arguments do not fit the callee. getDescriptor
 * attaches the fix only in the editor. applyFix resolves the call to its function, builds one
 * parameter entry per argument and hands the change to the shared signature-changing routine.
 * getUsages collects, under a cancellable progress, the usages that every registered
 * change-signature processor finds for such a change.
 */
package com.jetbrains.php.lang.inspections.parameterCountMismatch;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.changeSignature.ChangeSignatureUsageProcessor;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.phpdoc.PhpUpdateSignatureFromPhpDocQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Changes the signature of the called function to fit the call: a parameter for each argument, the existing ones
 * kept in place, new ones named after their arguments, those beyond the arguments removed.
 */
public class PhpChangeFunctionSignatureFromUsageQuickFix implements LocalQuickFix {
  /** The problem at the call's anchor, with this fix when the editor shows it. */
  public static @NotNull ProblemDescriptor getDescriptor(@NotNull PsiElement anchor, @NotNull String description, boolean isOnTheFly) {
    // Batch runs get the problem with no fixes.
    LocalQuickFix[] fixes = isOnTheFly ? new LocalQuickFix[]{new PhpChangeFunctionSignatureFromUsageQuickFix()} : LocalQuickFix.EMPTY_ARRAY;
    return InspectionManager.getInstance(anchor.getProject())
      .createProblemDescriptor(anchor, description, isOnTheFly, fixes, ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
  }

  /**
   * The usages that a change of the function's signature touches, found by the registered usage processors
   * under a cancellable progress; null when the search was cancelled.
   */
  public static @Nullable Collection<UsageInfo> getUsages(@NotNull Project project, @NotNull PhpChangeInfo changeInfo) {
    List<UsageInfo> usages = new ArrayList<>();
    Function function = changeInfo.getMethod();
    // Runs synchronously under a progress titled with the function name. The true argument makes
    // it cancellable, and a cancel makes the call return false.
    boolean completed = ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
      for (ChangeSignatureUsageProcessor processor : ChangeSignatureUsageProcessor.EP_NAME.getExtensions()) {
        Collections.addAll(usages, processor.findUsages(changeInfo));
      }
    }, "Looking for usages of " + function.getName(), true, project);
    // A partial list is never returned: a cancel gives null even if some processors already added
    // usages.
    return completed ? usages : null;
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.change.function.signature.from.usage");
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // Starts at the highlighted element itself (strict is false) and climbs to the nearest
    // enclosing element that holds arguments.
    ParameterListOwner call = PhpPsiUtil.getParentOfClass(descriptor.getPsiElement(), false, ParameterListOwner.class);
    // a `new` resolves through its class reference to the class's constructor
    PhpReference reference = call instanceof NewExpression ? ((NewExpression)call).getClassReference() : ObjectUtils.tryCast(call, FunctionReference.class);
    Function function = reference != null && reference.resolve() instanceof Function f ? f : null;
    // If no call was found, reference and function are null too, so this return comes before call
    // is dereferenced. It also stops when the target is not a Function.
    if (function == null) return;
    PsiElement[] arguments = call.getParameters();
    Parameter[] parameters = function.getParameters();
    Set<String> names = new HashSet<>();
    // Every existing name is reserved up front, so a new parameter cannot take the name of a kept
    // or dropped one.
    for (Parameter parameter : parameters) names.add(parameter.getName());
    List<PhpParameterInfo> infos = new ArrayList<>();
    for (int i = 0; i < arguments.length; i++) {
      // An argument position that already has a parameter keeps it with its old index. Parameters
      // beyond the last argument get no entry and so are removed. For example, 3 arguments against
      // 1 parameter give the old parameter followed by two new ones.
      if (i < parameters.length) {
        infos.add(new PhpParameterInfo(i, parameters[i]));
        continue;
      }
      String name = PhpNameSuggestionUtil.parameterNameByElement(arguments[i]);
      String unique = name;
      // Appends 1, 2 and so on until the name is free. With value taken, a new value becomes
      // value1, then value2. Added names join the set, so two new parameters never share a name.
      for (int n = 1; !names.add(unique); n++) unique = name + n;
      // -1 in place of an old index, with the remaining text empty and the flags false.
      infos.add(new PhpParameterInfo(-1, unique, "", "", "", false, false));
    }
    PhpMethodDescriptor methodDescriptor = new PhpMethodDescriptor(function);
    // Visibility, name and return type are copied from the current declaration, so only the
    // parameter list changes.
    PhpChangeInfo changeInfo = new PhpChangeInfo(methodDescriptor, infos.toArray(new PhpParameterInfo[0]), methodDescriptor.getVisibility(),
                                                 methodDescriptor.getName(), methodDescriptor.getReturnTypeText(), null, false);
    PhpUpdateSignatureFromPhpDocQuickFix.changeFunctionSignature(function, changeInfo, false);
  }
}
