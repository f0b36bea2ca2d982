/*
 * Creates a PHP class file. The constructor supplies a localized name and description with the
 * default PHP icon. getDataProvider shows PhpNewClassDialog for the chosen directory and returns
 * the dialog itself as the provider when the user confirms, or null when the user cancels, which
 * makes invoke stop.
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

    @Override
    protected PhpCreateFileFromTemplateDataProvider getDataProvider(@NotNull Project project, @NotNull PsiDirectory dir, @Nullable PsiFile file) {
        final PhpNewClassDialog dialog = new PhpNewClassDialog(project, dir);
        if (!dialog.showAndGet()) {
            return null;
        }
        return dialog;
    }
}
