/*
 * Lets the user exclude selected phar archives from the project, or include them again, through
 * PharLibraryManager. update starts with the action hidden and shows it only when getPhars
 * resolves the whole selection and every resolved archive has the same excluded state. It then
 * labels the action to match that state. actionPerformed resolves the selection again with the
 * same helper and applies the opposite of the first archive's state to all of them.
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
    // Hidden first, so every early return below leaves the action invisible.
    e.getPresentation().setVisible(false);

    Project project = e.getProject();
    if (project == null) {
      return;
    }
    VirtualFile[] selectedFiles = getPhars(e);
    if (selectedFiles == null) {
      return;
    }

    PharLibraryManager manager = PharLibraryManager.getInstance(project);
    boolean isExcluded = manager.isExcluded(selectedFiles[0]);
    // A mixed selection, such as one excluded archive and one included archive, keeps the action
    // hidden because no single label fits both.
    for (VirtualFile file : selectedFiles) {
      if (isExcluded != manager.isExcluded(file)) {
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
    VirtualFile[] selectedFiles = CommonDataKeys.VIRTUAL_FILE_ARRAY.getData(dataContext);
    if (selectedFiles == null || selectedFiles.length == 0) {
      return null;
    }
    for (VirtualFile file : selectedFiles) {
      if (file.isDirectory() || file.getFileType() != PharFileType.INSTANCE) {
        return null;
      }
    }
    PharFileSystem pharFileSystem = PharFileSystem.getInstance();
    VirtualFile[] result = new VirtualFile[selectedFiles.length];
    for (int i = 0; i < selectedFiles.length; i++) {
      VirtualFile pharFile = pharFileSystem.getRootByLocal(selectedFiles[i]);
      if (pharFile == null) {
        return null;
      }
      result[i] = pharFile;
    }
    return result;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) {
      return;
    }
    VirtualFile[] selectedFiles = getPhars(e);
    if (selectedFiles == null) {
      return;
    }

    PharLibraryManager manager = PharLibraryManager.getInstance(project);
    // The direction comes from the first archive alone; update shows the action only when all
    // selected archives share that state.
    boolean exclude = !manager.isExcluded(selectedFiles[0]);
    manager.setExcluded(selectedFiles, exclude);
  }
}
