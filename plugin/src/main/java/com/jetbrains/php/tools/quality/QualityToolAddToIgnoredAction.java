/*
 * Defines a context action that adds the selected PHP files to a quality tool's ignore list and
 * then opens that tool's settings with those files selected. update and actionPerformed both go
 * through getSelectedFiles, so the action is shown only when the selection holds at least one PHP
 * file not already on the list, and only those files are added. Subclasses supply the list, the
 * tool name used as the action text, and the settings form.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpFileType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class QualityToolAddToIgnoredAction extends DumbAwareAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    final Project project = CommonDataKeys.PROJECT.getData(dataContext);
    final Collection<VirtualFile> selectedFiles = getSelectedFiles(dataContext);

    // Nothing to do when every selected file is non-PHP or already ignored; the settings dialog is
    // not opened either.
    if (selectedFiles.size() == 0) {
      return;
    }

    if (project != null) {
      final QualityToolBlackList blackList = getBlackList(project);
      for (VirtualFile file : selectedFiles) {
        blackList.addFile(file);
      }

      // Opened after the files are added, so the form's callback can select them in the updated
      // list.
      showConfigurable(project, selectedFiles);
    }
  }

  @Override
  public void update(AnActionEvent e) {
    final Presentation presentation = e.getPresentation();
    final DataContext dataContext = e.getDataContext();
    final Collection<VirtualFile> selectedFiles = getSelectedFiles(dataContext);

    if (selectedFiles.size() == 0) {
      presentation.setVisible(false);
      return;
    }

    presentation.setVisible(true);
    presentation.setText(getToolName());
  }

  @NotNull
  private Collection<VirtualFile> getSelectedFiles(@NotNull DataContext dataContext) {
    final Project project = CommonDataKeys.PROJECT.getData(dataContext);
    if (project == null) {
      return ContainerUtil.emptyList();
    }

    List<VirtualFile> filteredFiles = new ArrayList<VirtualFile>();
    final VirtualFile[] selectedFiles = CommonDataKeys.VIRTUAL_FILE_ARRAY.getData(dataContext);
    final QualityToolBlackList blackList = getBlackList(project);
    if (selectedFiles != null) {
      for (VirtualFile file : selectedFiles) {
        // Files already on the list are left out, so using the action again adds no duplicates.
        if (!blackList.containsFile(file) && PhpFileType.INSTANCE.equals(file.getFileType())) {
          filteredFiles.add(file);
        }
      }
    }

    return filteredFiles;
  }

  @NotNull
  protected abstract QualityToolBlackList getBlackList(Project project);

  @NotNull
  protected abstract String getToolName();

  @NotNull
  protected abstract QualityToolProjectConfigurableForm getToolConfigurable(@NotNull Project project);

  private void showConfigurable(@NotNull Project project, @NotNull final Collection<VirtualFile> selectedFiles) {
    final QualityToolProjectConfigurableForm configurable = getToolConfigurable(project);
    ShowSettingsUtil.getInstance().editConfigurable(project, configurable, () -> configurable.selectFiles(selectedFiles));
  }
}
