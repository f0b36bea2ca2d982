package com.jetbrains.php.refactoring.move.member;

import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

/**
 * Move-members dialog: the check of the destination class the user typed.
 */
public final class PhpMoveMemberDialog {
  private PhpMoveMemberDialog() {
  }

  /**
   * Null when the typed text names a class other than the source class; else the message to show.
   */
  @Nullable
  public static @Nls String validateClassNames(PhpClass fromClass, String destClassText, Collection<PhpClass> classes) {
    if (classes.isEmpty()) {
      return PhpBundle.message("refactoring.move.constant.unable.to.resolve", destClassText);
    }
    if (classes.contains(fromClass)) {
      return PhpBundle.message("refactoring.move.members.same.class", destClassText);
    }
    return null;
  }
}
