// Stand-in for the IDE platform's PsiTodoSearchHelper: finds TODO comments; no TODO patterns are set up here, so none are found.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public class PsiTodoSearchHelper {
  private static final PsiTodoSearchHelper INSTANCE = new PsiTodoSearchHelper();

  public static PsiTodoSearchHelper getInstance(Project project) {
    return INSTANCE;
  }

  public TodoItem[] findTodoItems(PsiFile file) {
    return new TodoItem[0];
  }

  public TodoItem[] findTodoItemsLight(PsiFile file) {
    return new TodoItem[0];
  }
}
