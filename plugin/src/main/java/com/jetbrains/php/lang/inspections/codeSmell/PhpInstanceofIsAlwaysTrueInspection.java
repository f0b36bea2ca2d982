/*
 * Builds the quick fix for a condition whose value is known. getFix turns the ConstantValue into
 * the literal text, and the fix keeps the condition element. invoke replaces that element with a
 * constant reference parsed from the same text, which also appears in the fix's label.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.type.PhpExpressionAlwaysConstantInspection.ConstantValue;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import org.jetbrains.annotations.NotNull;

/**
 * "instanceof" checks whose outcome is known in advance.
 */
public final class PhpInstanceofIsAlwaysTrueInspection {
  private PhpInstanceofIsAlwaysTrueInspection() {
  }

  /**
   * The fix for a condition that always has the given value: it replaces the condition with
   * "true" or "false".
   */
  public static @NotNull LocalQuickFix getFix(@NotNull ConstantValue value, @NotNull PsiElement condition) {
    // Only ConstantValue.TRUE gives "true"; every other value gives "false".
    return new PhpReplaceWithConstantQuickFix(condition, value == ConstantValue.TRUE ? "true" : "false");
  }

  private static final class PhpReplaceWithConstantQuickFix extends LocalQuickFixOnPsiElement {
    /**
     * Either "true" or "false", as chosen in getFix; shown in getText and turned into the
     * replacement element.
     */
    private final String myConstant;

    private PhpReplaceWithConstantQuickFix(@NotNull PsiElement element, @NotNull String constant) {
      super(element);
      myConstant = constant;
    }

    @Override
    public @NotNull String getText() {
      return PhpBundle.message("quickfix.replace.with.0", myConstant);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      // startElement is the condition passed to getFix, so the whole condition becomes the bare
      // literal, e.g. `$a instanceof Foo` becomes `true`.
      startElement.replace(PhpPsiElementFactory.createConstantReference(project, myConstant));
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("quickfix.family.replace.with.constant.value");
    }
  }
}
