/*
 * Supplies the Rector icon for PHP files that the line marker contributor recognizes as coming
 * from a Rector config file. It returns null in every other case, which leaves the icon choice to
 * other providers.
 */
package com.jetbrains.php.rector;

import com.intellij.ide.FileIconProvider;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.rector.run.RectorRunLineMarkerContributor;

import icons.RectorIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RectorFileIconProvider implements FileIconProvider {

  @Override
  public @Nullable Icon getIcon(@NotNull VirtualFile file, int flags, @Nullable Project project) {
    // Without a project, or for a file that is not PHP, no PSI lookup is attempted.
    if (project == null || !FileTypeRegistry.getInstance().isFileOfType(file, PhpFileType.INSTANCE)) {
      return null;
    }

    final PhpFile phpFile = ObjectUtils.tryCast(PsiManager.getInstance(project).findFile(file), PhpFile.class);
    // The dumb-mode test comes before isFromRectorConfigFile, so while indexing is in progress the
    // file gets no Rector icon.
    if (phpFile != null && !DumbService.getInstance(project).isDumb() && RectorRunLineMarkerContributor.isFromRectorConfigFile(phpFile)) {
      return RectorIcons.Rector;
    }

    return null;
  }
}
