/*
 * Connects PHP to the diagram changes view. accept admits a file by its type alone and ignores the
 * file name. createTracker builds a PhpUmlChangeTracker for a before and after pair of files,
 * either of which may be null.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.ChangeTracker;
import com.intellij.diagram.DiagramChangesProvider;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.PhpFileType;

import org.jetbrains.annotations.Nullable;

public class PhpUmlChangesProvider extends DiagramChangesProvider {

    public boolean accept(final FileType type, final String filename) {
        return type == PhpFileType.INSTANCE;
    }

    public ChangeTracker createTracker(final Project project, final @Nullable PsiFile before, final @Nullable PsiFile after) {
        return new PhpUmlChangeTracker(project, before, after);
    }
}
