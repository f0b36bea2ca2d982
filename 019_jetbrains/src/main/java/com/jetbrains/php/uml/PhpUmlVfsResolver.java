/*
 * Maps diagram elements to names and back. PhpUmlUtil.getFQN produces the name. Resolution tries
 * classes, then interfaces, by FQN in the PHP index, and finally treats the name as a directory
 * path.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramVfsResolver;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.ex.temp.TempFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.jetbrains.php.PhpIndex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUmlVfsResolver implements DiagramVfsResolver<PsiElement> {
  @Override
  public String getQualifiedName(PsiElement element) {
    return PhpUmlUtil.getFQN(element);
  }

  @Override
  public @Nullable PsiElement resolveElementByFQN(final String fqn, @NotNull Project project) {
    // Index and PSI reads run inside a read action; a null name resolves to null.
    return ReadAction.compute(() -> {
      if (fqn == null) {
        return null;
      }
      var phpIndex = PhpIndex.getInstance(project);
      // While the project is indexing, the PHP index cannot be queried, so nothing resolves until
      // indexing ends.
      if (DumbService.isDumb(project)) {
        return null;
      }
      var candidates = phpIndex.getClassesByFQN(fqn);
      if (!candidates.isEmpty()) {
        // If several classes share the FQN, only the first one returned by the index is used.
        return candidates.iterator().next();
      }
      candidates = phpIndex.getInterfacesByFQN(fqn);
      if (!candidates.isEmpty()) {
        return candidates.iterator().next();
      }
      // not a class or interface: treat the name as a directory path
      var vFile = ApplicationManager.getApplication().isUnitTestMode() ? TempFileSystem.getInstance().findFileByPath(
        fqn) : LocalFileSystem.getInstance().findFileByPath(fqn);
      // The file found at the path is looked up as a PSI directory; a missing path gives null.
      if (vFile != null) {
        return PsiManager.getInstance(project).findDirectory(vFile);
      }
      return null;
    });
  }
}
