package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renames an unresolved field reference to the field of the qualifier's class whose name is closest to it: the same
 * in another letter case, or at most two typed characters apart.
 */
public final class PhpRenameWrongReferenceQuickFix implements LocalQuickFix {
  private final @NotNull String myName;

  private PhpRenameWrongReferenceQuickFix(@NotNull String name) {
    myName = name;
  }

  /** The given fixes, followed by a rename fix when the qualifier's class declares a close name. */
  public static LocalQuickFix @NotNull [] appendQuickFix(@NotNull FieldReference reference, LocalQuickFix @NotNull [] fixes) {
    String name = findCloseName(reference);
    return name == null ? fixes : ArrayUtil.append(fixes, new PhpRenameWrongReferenceQuickFix(name));
  }

  static @Nullable String findCloseName(@NotNull FieldReference reference) {
    String name = reference.getName();
    PhpClass phpClass = PhpQuickFixBase.resolveClass(reference, true);
    if (name == null || phpClass == null) return null;
    String best = null;
    int bestDistance = 3;
    for (Field field : phpClass.getFields()) {
      String candidate = field.getName();
      if (field.isConstant() || candidate == null || candidate.equals(name)) continue;
      int distance = distance(name.toLowerCase(Locale.ROOT), candidate.toLowerCase(Locale.ROOT));
      if (distance < bestDistance) {
        best = candidate;
        bestDistance = distance;
      }
    }
    return best;
  }

  /** Edit distance: the fewest inserted, removed or changed characters that turn a into b. */
  private static int distance(@NotNull String a, @NotNull String b) {
    int[] row = new int[b.length() + 1];
    for (int j = 0; j <= b.length(); j++) row[j] = j;
    for (int i = 1; i <= a.length(); i++) {
      int diagonal = row[0];
      row[0] = i;
      for (int j = 1; j <= b.length(); j++) {
        int above = row[j];
        row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
        diagonal = above;
      }
    }
    return row[b.length()];
  }

  @Override
  public @NotNull String getName() {
    return PhpBundle.message("quickfix.rename.reference.to", myName);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.rename.reference");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    FieldReference reference = PsiTreeUtil.getParentOfType(descriptor.getPsiElement(), FieldReference.class, false);
    if (reference != null) {
      reference.handleElementRename(myName);
    }
  }
}
