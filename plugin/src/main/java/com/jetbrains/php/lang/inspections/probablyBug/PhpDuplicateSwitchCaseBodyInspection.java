package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Switch cases whose bodies repeat one another.
 */
public final class PhpDuplicateSwitchCaseBodyInspection {
  private PhpDuplicateSwitchCaseBodyInspection() {
  }

  /**
   * Whether a case body ends with its own "break;", so that it does not fall through into the next
   * case. A missing or empty body does not.
   */
  public static boolean explicitlyBreaks(@Nullable GroupStatement body) {
    if (body == null) return false;
    List<PsiElement> statements = body.statements();
    return !statements.isEmpty() && statements.get(statements.size() - 1) instanceof PhpBreak;
  }
}
