package com.jetbrains.php.phing.ui.explorer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.php.phing.PhingBuildTarget;
import com.jetbrains.php.phing.PhingBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Asks before which run or debug sessions the target runs. Run configurations cannot take a Phing
 * target as a before-launch task yet, so the dialog only says so.
 */
public final class PhingExecuteBeforeRunDialog extends DialogWrapper {
  private final PhingBuildTarget myTarget;

  public PhingExecuteBeforeRunDialog(Project project, PhingBuildTarget target) {
    super(project);
    myTarget = target;
    setTitle(PhingBundle.message("phing.execute.before.run.dialog.title", target.getName()));
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    return new JLabel(PhingBundle.message("phing.execute.before.run.dialog.unsupported", myTarget.getName()));
  }
}
