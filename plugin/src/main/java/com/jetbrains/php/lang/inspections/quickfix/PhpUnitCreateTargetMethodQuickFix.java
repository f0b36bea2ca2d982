/*
 * Adds a missing target method for a PHPUnit test method as an inspection quick fix. applyFix
 * walks from the problem element up to the enclosing test method and its class, then asks the
 * inspection for the target method name. getOrCreateTargetClass picks an existing target class
 * that lacks that method, or creates a new class file. A public function stub with that name is
 * then inserted into the chosen class, and the new member is opened only when the fix runs on the
 * fly.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.inspections.PhpUnitMissingTargetForTestInspection;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * see {@link PhpUnitMissingTargetForTestInspection}
 */
public class PhpUnitCreateTargetMethodQuickFix extends PhpUnitCreateTargetClassQuickFix {

  /**
   * Shared instances, one per mode; the flag passed to the superclass is later read as myOnTheFly
   * to decide whether to open the created method.
   */
  public static final PhpUnitCreateTargetMethodQuickFix ON_THE_FLY = new PhpUnitCreateTargetMethodQuickFix(true);
  public static final PhpUnitCreateTargetMethodQuickFix BATCH_MODE = new PhpUnitCreateTargetMethodQuickFix(false);

  protected PhpUnitCreateTargetMethodQuickFix(boolean onTheFly) {
    super(onTheFly);
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return "Create missing target method";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // The strict flag is false, so a start element that is itself a Method is returned as is
    // instead of being skipped.
    Method testMethod = PsiTreeUtil.getParentOfType(descriptor.getStartElement(), Method.class, false);
    if (testMethod == null) return;

    PhpClass testClass = testMethod.getContainingClass();
    if (testClass == null) return;

    final String targetMethodName = PhpUnitMissingTargetForTestInspection.getTargetMethodName(testMethod);

    final PhpClass targetClass = getOrCreateTargetClass(project, descriptor, testClass, targetMethodName);
    if (targetClass == null) return;

    // This check also covers the class chosen by getOrCreateTargetClass, so running the fix twice
    // never adds a duplicate method.
    if (targetClass.findOwnMethodByName(targetMethodName) == null) {
      PsiElement createdMethod = PhpCodeEditUtil.insertClassMember(targetClass, PhpPsiElementFactory.createMethod(project, "public function "+ targetMethodName + "(){}"));

      if (myOnTheFly && createdMethod != null) {
        PhpCodeUtil.openRelatedFile(project, createdMethod);
      }
    }
  }

  private @Nullable PhpClass getOrCreateTargetClass(@NotNull Project project,
                                                    @NotNull ProblemDescriptor descriptor,
                                                    @NotNull PhpClass testClass,
                                                    @NotNull String targetMethodName) {
    // Any target class that does not already own the method is used; only if every target class
    // has it, or none exist, is a new class file created and its first PhpClass taken, which may
    // be null and makes applyFix stop.
    return PhpUnitMissingTargetForTestInspection.findTargetClasses(testClass).stream()
      .filter((clazz) -> clazz.findOwnMethodByName(targetMethodName) == null)
      .findAny()
      .orElseGet(() ->
                   PsiTreeUtil.findChildOfType(createTargetClassFile(project, testClass, descriptor), PhpClass.class, false)
      );
  }

  @Override
  protected @NotNull String getActionName() {
    return "Create missing target method fix";
  }
}
