/*
 * Edits the per-build-file list of targets to hide as plain text, one name per line. On OK, the
 * list is rebuilt from the text and the state service announces that the build file changed, so
 * views such as the explorer can refresh.
 */
package com.jetbrains.php.phing.ui.explorer;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.ScrollPaneFactory;
import com.jetbrains.php.phing.PhingBuildFile;
import com.jetbrains.php.phing.PhingBundle;
import com.jetbrains.php.phing.PhingStateService;

import javax.swing.JComponent;
import javax.swing.JTextArea;

/**
 * The properties of one build file: the targets marked to hide, one per line.
 */
public final class PhingPropertiesDialog extends DialogWrapper {
  private final PhingBuildFile myBuildFile;
  private final JTextArea myTargetsToHide = new JTextArea(8, 40);

  public PhingPropertiesDialog(PhingBuildFile buildFile) {
    super(buildFile.getProject());
    myBuildFile = buildFile;
    setTitle(PhingBundle.message("build.file.properties.dialog.title", buildFile.getPresentableUrl()));
    // Joining with "\n" mirrors the split in doOKAction, so an unedited dialog writes back the
    // same names.
    myTargetsToHide.setText(String.join("\n", buildFile.getTargetsToHide()));
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    return ScrollPaneFactory.createScrollPane(myTargetsToHide);
  }

  @Override
  protected void doOKAction() {
    // Clears the collection that getTargetsToHide returns and then refills it, so names removed
    // from the text are dropped. Lines are trimmed and blank lines skipped, so "  a\n\n b " stores
    // "a" and "b".
    myBuildFile.getTargetsToHide().clear();
    for (String line : myTargetsToHide.getText().split("\n")) {
      if (!line.trim().isEmpty()) myBuildFile.addTargetToHide(line.trim());
    }
    PhingStateService.getInstance(myBuildFile.getProject()).fireBuildFileChanged(myBuildFile);
    // Runs last, after the list is rebuilt and the change is announced, and closes the dialog.
    super.doOKAction();
  }
}
