// Stand-in for the IDE platform's RenameHandler: a way to run rename for what the user points at.
package com.intellij.refactoring.rename;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.refactoring.RefactoringActionHandler;

public interface RenameHandler extends RefactoringActionHandler {
  boolean isAvailableOnDataContext(DataContext dataContext);

  default boolean isRenaming(DataContext dataContext) {
    return isAvailableOnDataContext(dataContext);
  }
}
