/*
 * Toggles whether the selected phar archives are excluded from the project, through
 * PharLibraryManager. Both update and actionPerformed resolve the selection with getPhars. update
 * shows the action only when the whole selection can be toggled at once; actionPerformed flips the
 * state of the first archive and applies it to all of them.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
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
    // Hidden first, so each early return below leaves the action hidden.
    e.getPresentation().setVisible(false);

    Project project = e.getProject();
    if (project == null) {
      return;
    }

    VirtualFile pharLocalRoot[] = getPhars(e);
    if (pharLocalRoot == null) {
      return;
    }

    PharLibraryManager libraryManager = PharLibraryManager.getInstance(project);

    // Mixed states hide the action, so one toggle never has to choose between them; the label then
    // names the opposite of the shared state.
    boolean isExcluded = libraryManager.isExcluded(pharLocalRoot[0]);
    for (VirtualFile file : pharLocalRoot) {
      if (isExcluded != libraryManager.isExcluded(file)) {
        return;
      }
    }

    String text = isExcluded
                  ? PhpBundle.message("phar.include.into.project.action.title")
                  : PhpBundle.message("phar.exclude.from.project.action.title");
    e.getPresentation().setText(text);
    e.getPresentation().setVisible(true);
  }

  @Nullable
  private static VirtualFile[] getPhars(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();

    VirtualFile[] files = CommonDataKeys.VIRTUAL_FILE_ARRAY.getData(dataContext);
    if (files == null || files.length == 0) {
      return null;
    }

    for (VirtualFile file : files) {
      if (file.isDirectory() || file.getFileType() != PharFileType.INSTANCE) {
        return null;
      }
    }

    PharFileSystem pharFileSystem = PharFileSystem.getInstance();
    VirtualFile[] pharsLocalRoot = new VirtualFile[files.length];
    for (int i = 0; i < files.length; ++i) {
      VirtualFile file = files[i];
      VirtualFile localRoot = pharFileSystem.getPharRootForLocalFile(file);
      if (localRoot == null) {
        return null;
      }

      pharsLocalRoot[i] = localRoot;
    }

    return pharsLocalRoot;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) {
      return;
    }

    VirtualFile[] pharLocalRoots = getPhars(e);
    if (pharLocalRoots == null) {
      return;
    }

    PharLibraryManager libraryManager = PharLibraryManager.getInstance(project);

    // The first root decides the direction; when update has shown the action, all roots share its
    // state.
    boolean exclude = !libraryManager.isExcluded(pharLocalRoots[0]);
    libraryManager.setExcluded(pharLocalRoots, exclude);
  }
}
