package com.jetbrains.php.refactoring.move.member;

import com.intellij.refactoring.util.RefactoringUIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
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

  /**
   * A reference to "static" that resolves to a class depends on late static binding; it is
   * recorded once per keyword.
   */
  protected void processClassReference(@NotNull ClassReference classRef) {
    PsiElement element = classRef.resolve();
    String classReferenceName = classRef.getName();
    if (element instanceof PhpClass && classReferenceName != null && classReferenceName.equalsIgnoreCase("static")) {
      PsiElement statement = classRef.getParent();
      PsiElement staticKeyWord = PhpPsiUtil.getChildOfType(classRef, PhpTokenTypes.kwSTATIC);
      if (myConflicts.get(staticKeyWord).isEmpty()) {
        myConflicts.putValue(staticKeyWord, PhpBundle.message("refactoring.move.members.late.static.binding.detected",
                                                              statement != null ? statement.getText() : "",
                                                              RefactoringUIUtil.getDescription(classRef, true)));
      }
    }
  }
}
