/*
 * Rewrites a PHP method's modifier list by parsing a throwaway method from text, taking its first
 * child and swapping that child in for the target method's first child. The two shared instances
 * cover public static and public non-static methods. A null modifier produces empty modifier text
 * and the "Remove modifiers" name.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeMethodModifiersQuickFix extends PhpQuickFixBase {
  public static final LocalQuickFix CHANGE_TO_PUBLIC_STATIC = new PhpChangeMethodModifiersQuickFix(PhpModifier.PUBLIC_IMPLEMENTED_STATIC);
  public static final LocalQuickFix CHANGE_TO_PUBLIC = new PhpChangeMethodModifiersQuickFix(PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC);

  private final PhpModifier myModifier;

  public PhpChangeMethodModifiersQuickFix(@Nullable PhpModifier modifier) {
    myModifier = modifier;
  }

  @Override
  @Nls
  @NotNull
  public String getName() {
    return myModifier != null ? "Change modifiers to " + myModifier.toString() : "Remove modifiers";
  }

  @Nls
  @NotNull
  public String getFamilyName() {
    return "Change modifiers";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // The method is reached as the parent of the problem element, so the inspection must report on
    // a direct child of the method whose first child is its modifier list.
    PsiElement method = descriptor.getPsiElement().getParent();
    PsiElement oldModifierList = method.getFirstChild();

    // a dummy method carries the new modifier list
    String methodText = (myModifier != null ? myModifier.toString() : "") + " function foo();";
    PsiElement newModifierList = PhpPsiElementFactory.createMethod(project, methodText).getFirstChild();

    oldModifierList.replace(newModifierList);
  }

  /** Gives the method the modifier list written for the given modifier, keeping the rest of the method. */
  public static void changeMethodModifier(@NotNull Method method, @NotNull PhpModifier modifier) {
    PsiElement newModifierList = PhpPsiElementFactory.createMethod(method.getProject(), modifier + " function foo();").getFirstChild();
    method.getFirstChild().replace(newModifierList);
  }
}
