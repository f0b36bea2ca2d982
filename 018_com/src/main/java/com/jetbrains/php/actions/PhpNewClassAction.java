/*
 * Opens a new-class dialog for the chosen directory and uses the dialog itself as the template
 * data provider.
 */
package com.jetbrains.php.actions;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.templates.PhpCreateFileFromTemplateDataProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNewClassAction extends PhpNewBaseAction {
  
  public PhpNewClassAction() {
    super(PhpBundle.message("actions.new.php.class.action.name"), PhpBundle.message("actions.new.php.class.action.description"));
  }

  /**
   * show blocks until the dialog closes, and a cancelled dialog yields null, so invoke stops; the
   * file argument is not used.
   */
  @Override
  protected PhpCreateFileFromTemplateDataProvider getDataProvider(@NotNull Project project,
                                                                  @NotNull PsiDirectory dir,
                                                                  @Nullable PsiFile file) {
    final PhpNewClassDialog dialog = new PhpNewClassDialog(project, dir);
    dialog.show();
    if (!dialog.isOK()) {
      return null;
    }

    return dialog;
  }
}
