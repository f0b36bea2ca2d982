// Stand-in for the IDE platform's ActionContext: the project, file and caret where an action is invoked.
package com.intellij.modcommand;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public record ActionContext(Project project, PsiFile file, int offset) {
}
