package com.jetbrains.php.refactoring.move.member;

import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Conflicts a member refactoring collects before it runs, keyed by the element each concerns, so
 * one element may carry several messages.
 */
public abstract class PhpAbstractMemberConflicts {
  protected final MultiMap<PsiElement, String> myConflicts = new MultiMap<>();

  @NotNull
  public MultiMap<PsiElement, String> getConflicts() {
    return myConflicts;
  }

  /**
   * Joins the validation messages, one a line, skipping null entries (checks that found nothing).
   * Null when no message is left, which callers read as "valid".
   */
  @Nullable
  public static String createMessage(@NotNull List<String> validationResults) {
    StringBuilder message = new StringBuilder();
    for (String result : validationResults) {
      if (result == null) continue;
      if (message.length() > 0) message.append('\n');
      message.append(result);
    }
    return message.length() == 0 ? null : message.toString();
  }
}
