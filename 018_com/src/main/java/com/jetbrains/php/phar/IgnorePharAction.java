/*
 * A project-view action that toggles whether the selected phar archives are excluded from the
 * project. Both update and actionPerformed go through getPhars, which maps the selected local
 * files to their archive roots. update shows the action only when every selected item resolves to
 * a root and all the roots share one exclusion state, and it labels the action "include" or
 * "exclude" to match. actionPerformed flips that state for all roots in one call to the
 * per-project PharLibraryManager.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.Nullable;

public class IgnorePharAction extends AnAction {
  public IgnorePharAction() {
    super(PhpBundle.message("phar.exclude.or.include.into.project.action.title"));
  }

  @Override
  public void update(AnActionEvent e) {
    // The action starts out hidden, so every early return below leaves it invisible.
    e.getPresentation().setVisible(false);
    Project project = e.getProject();
    if (project == null) return;
    VirtualFile[] files = getPhars(e);
    if (files == null) return;

    PharLibraryManager manager = PharLibraryManager.getInstance(project);
    boolean isExcluded = manager.isExcluded(files[0]);

    // With a mixed selection, one click could not move every archive the same way, so the action
    // stays hidden.
    for (VirtualFile file : files) {
      if (isExcluded != manager.isExcluded(file)) {
        return;
      }
    }

    String name = isExcluded ? PhpBundle.message("phar.include.into.project.action.title")
                             : PhpBundle.message("phar.exclude.from.project.action.title");
    e.getPresentation().setText(name);
    e.getPresentation().setVisible(true);
  }

  @Nullable
  private static VirtualFile[] getPhars(AnActionEvent e) {
    DataContext context = e.getDataContext();
    VirtualFile[] files = PlatformDataKeys.VIRTUAL_FILE_ARRAY.getData(context);

    if (files == null || files.length == 0) return null;

    // verify that all selected items are phars
    for (VirtualFile file : files) {
      if (file.isDirectory() || file.getFileType() != PharFileType.INSTANCE) return null;
    }

    PharFileSystem pharFileSystem = PharFileSystem.getInstance();
    VirtualFile[] pharRoots = new VirtualFile[files.length];
    for (int i = 0; i < files.length; i++) {
      VirtualFile file = files[i];
      VirtualFile root = pharFileSystem.getPharRootForLocalFile(file);
      if (root == null) return null;
      pharRoots[i] = root;
    }

    return pharRoots;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) return;
    VirtualFile[] files = getPhars(e);
    if (files == null) return;

    PharLibraryManager manager = PharLibraryManager.getInstance(project);
    // The direction comes from the first root alone. When the action is visible, update has
    // already checked that every root shares this state.
    boolean exclude = !manager.isExcluded(files[0]);

    manager.setExcluded(files, exclude);
  }
}
