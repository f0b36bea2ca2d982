/*
 * Applies the Rector changes the user selected as patches against the guessed project directory,
 * then logs whether all or only part of the changes were applied and publishes the leftover ones
 * on the project message bus. Both methods read the same two lists from the action event: every
 * proposed change and the included subset. The action shows while any change exists and is enabled
 * only while at least one change is included.
 */
package com.jetbrains.php.rector.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diff.impl.patch.ApplyPatchStatus;
import com.intellij.openapi.diff.impl.patch.FilePatch;
import com.intellij.openapi.diff.impl.patch.formove.PatchApplier;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vcs.changes.patch.AbstractFilePatchInProgress.PatchChange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.rector.RectorChangesListener;
import com.jetbrains.php.rector.RectorDataKeys;
import com.jetbrains.php.rector.statistics.RectorUsagesCollector;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RectorApplyAction extends DumbAwareAction {
  @Override
  public void update(@NotNull AnActionEvent e) {
    List<PatchChange> allChanges = e.getData(RectorDataKeys.RECTOR_CHANGES);
    List<PatchChange> includedChanges = e.getData(RectorDataKeys.RECTOR_INCLUDED_CHANGES);
    // Visibility follows the full list and enablement follows the included list, so with changes
    // present but none ticked the action stays shown but greyed out.
    e.getPresentation().setVisible(allChanges != null && !allChanges.isEmpty());
    e.getPresentation().setEnabled(includedChanges != null && !includedChanges.isEmpty());
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    final Project project = e.getProject();
    if (project == null) {
      return;
    }

    final List<PatchChange> patchChanges = e.getData(RectorDataKeys.RECTOR_INCLUDED_CHANGES);
    if (patchChanges == null) {
      return;
    }

    final List<PatchChange> changes = e.getData(RectorDataKeys.RECTOR_CHANGES);
    if (changes == null) {
      return;
    }

    // Each selected change is unwrapped to the FilePatch it carries, since the applier works on
    // patches rather than on change wrappers.
    List<? extends FilePatch> patches = ContainerUtil.map(patchChanges, patchObject -> patchObject.getPatchInProgress().getPatch());

    final VirtualFile baseDir = ProjectUtil.guessProjectDir(project);
    if (baseDir == null) {
      return;
    }

    // Patch paths are resolved against the guessed project directory; when that directory cannot
    // be found the method has already returned and nothing is applied.
    final PatchApplier patchApplier = new PatchApplier(project, baseDir, patches, null, null);
    ApplyPatchStatus applyStatus = patchApplier.execute(true, false);
    assert applyStatus != ApplyPatchStatus.ABORT && applyStatus != ApplyPatchStatus.FAILURE;

    // Leftovers are changes not in the included list; for example, 3 changes with 3 included gives
    // an empty list and ALL, while 3 with 2 included gives one leftover and PARTIAL.
    List<PatchChange> notSelectedChanges = ContainerUtil.filter(changes, change -> !patchChanges.contains(change));
    RectorUsagesCollector.CHANGES_APPLIED.log(notSelectedChanges.isEmpty()
                                              ? RectorUsagesCollector.RectorChangesAppliedType.ALL
                                              : RectorUsagesCollector.RectorChangesAppliedType.PARTIAL);
    // Subscribers of the topic get only the changes that were not applied.
    project.getMessageBus().syncPublisher(RectorChangesListener.TOPIC).setRectorChanges(notSelectedChanges);
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // Runs update on the UI thread; it only reads two data keys.
    return ActionUpdateThread.EDT;
  }
}
