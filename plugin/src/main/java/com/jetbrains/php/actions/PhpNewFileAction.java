/*
 * Menu action for creating a PHP file; its name and description come from the bundle, and its data
 * provider is a PhpNewFileDialog shown for the chosen directory.
 */
package com.jetbrains.php.actions;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.templates.PhpCreateFileFromTemplateDataProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNewFileAction extends PhpNewBaseAction {
  public PhpNewFileAction() {
    super(PhpBundle.message("actions.new.php.file.action.name"), PhpBundle.message("actions.new.php.file.action.description"));
  }

  @Override
  protected PhpCreateFileFromTemplateDataProvider getDataProvider(@NotNull Project project,
                                                                  @NotNull PsiDirectory dir,
                                                                  @Nullable PsiFile selectedFile) {
    final PhpNewFileDialog dialog = new PhpNewFileDialog(project, dir);
    // Returns null when the dialog is cancelled; when confirmed, the dialog itself is the provider
    // holding the entered path.
    if (!dialog.showAndGet()) {
      return null;
    }
    else {
      return dialog;
    }
  }
}
