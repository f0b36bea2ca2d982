package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.BiFunction;

/**
 * Static members and constants reached through a trait's own name ("T::$x", "T::C"), which PHP
 * does not allow: a trait's members exist only in the classes that use it.
 */
public final class PhpAccessingStaticMembersOnTraitInspection {
  private PhpAccessingStaticMembersOnTraitInspection() {
  }

  /**
   * The problem for a member reference whose class part names a trait that declares the member,
   * found by the finder from the trait and the member name; null for anything else. self, static
   * and parent inside the trait are fine and never reported.
   */
  public static @Nullable ProblemDescriptor createProblemDescriptor(@NotNull MemberReference reference,
                                                                    @NotNull BiFunction<? super PhpClass, ? super String, ? extends PsiElement> finder,
                                                                    boolean onTheFly) {
    PhpExpression classReference = reference.getClassReference();
    if (!(classReference instanceof ClassReference)) return null;
    String className = ((ClassReference)classReference).getName();
    if (className == null || "self".equalsIgnoreCase(className) || "static".equalsIgnoreCase(className) ||
        "parent".equalsIgnoreCase(className)) {
      return null;
    }
    PsiElement resolved = ((ClassReference)classReference).resolve();
    if (!(resolved instanceof PhpClass) || !((PhpClass)resolved).isTrait()) return null;
    String name = reference.getName();
    if (name == null || finder.apply((PhpClass)resolved, name) == null) return null;
    return InspectionManager.getInstance(reference.getProject())
      .createProblemDescriptor(reference, PhpBundle.message("inspection.message.accessing.member.directly.on.trait", name, className),
                               onTheFly, LocalQuickFix.EMPTY_ARRAY, ProblemHighlightType.GENERIC_ERROR);
  }
}
