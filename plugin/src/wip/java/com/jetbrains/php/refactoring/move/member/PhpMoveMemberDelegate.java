package com.jetbrains.php.refactoring.move.member;

import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Move-members refactoring: its name, shown as the command and dialog title.
 */
public final class PhpMoveMemberDelegate {
  public static final @Nls String REFACTORING_NAME = getRefactoringName();

  private PhpMoveMemberDelegate() {
  }

  public static @NotNull @Nls String getRefactoringName() {
    return PhpBundle.message("refactoring.move.members.name");
  }
}
