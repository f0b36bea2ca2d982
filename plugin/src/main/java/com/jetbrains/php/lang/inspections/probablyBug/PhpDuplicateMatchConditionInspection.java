package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the fix that removes a condition of a match arm together with the comma that separates it
 * from its neighbour.
 */
public class PhpDuplicateMatchConditionInspection {

  public static @NotNull LocalQuickFix getDeleteElementFix(@NotNull PsiElement condition, @NotNull String name) {
    return new LocalQuickFixOnPsiElement(condition) {
      @Override
      public @NotNull String getText() {
        return name;
      }

      @Override
      public @NotNull String getFamilyName() {
        return PhpBundle.message("quickfix.remove.unused.condition");
      }

      @Override
      public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
        // The comma after the condition goes with it; the last condition takes the one before it.
        PsiElement comma = comma(startElement, true);
        if (comma == null) comma = comma(startElement, false);
        if (comma != null) comma.delete();
        startElement.delete();
      }
    };
  }

  private static @Nullable PsiElement comma(@NotNull PsiElement element, boolean forward) {
    PsiElement sibling = forward ? element.getNextSibling() : element.getPrevSibling();
    while (sibling instanceof PsiWhiteSpace) {
      sibling = forward ? sibling.getNextSibling() : sibling.getPrevSibling();
    }
    return PhpPsiUtil.isOfType(sibling, PhpTokenTypes.opCOMMA) ? sibling : null;
  }
}
