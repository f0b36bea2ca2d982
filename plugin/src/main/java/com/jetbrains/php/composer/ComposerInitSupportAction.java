package com.jetbrains.php.composer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Setting a project up for Composer: where its composer.json goes.
 */
public final class ComposerInitSupportAction {
  private ComposerInitSupportAction() {
  }

  /** The folder that gets the new composer.json: the project's own folder, or null when it has none. */
  public static @Nullable VirtualFile getParentFolder(@NotNull Project project) {
    return ProjectUtil.guessProjectDir(project);
  }
}
