/*
 * Shows the Composer action group everywhere, except in the editor and project-view popups where
 * it appears only when the selected file is named composer.json.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.vfs.VirtualFile;

public class ComposerActionGroup extends DefaultActionGroup implements DumbAware {
  @Override
  public void update(AnActionEvent e) {
    boolean enabled = true;
    final String place = e.getPlace();
    // Other places, including other popups, keep the group enabled whatever file is selected.
    if (ActionPlaces.EDITOR_POPUP.equals(place) || ActionPlaces.PROJECT_VIEW_POPUP.equals(place)) {
      final VirtualFile virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(e.getDataContext());
      if (virtualFile == null || !"composer.json".equals(virtualFile.getName())) {
        enabled = false;
      }
    }
    // Sets enabled and visible together, so a disabled group is also hidden.
    e.getPresentation().setEnabledAndVisible(enabled);
  }
}
