/*
 * The tool window hands over the selected build file and target through the two data keys; update
 * enables the action only when a build file is present, and actionPerformed starts a build of that
 * file with the selected target.
 */
package com.jetbrains.php.phing.ui;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKey;
import com.jetbrains.php.phing.PhingBuildFile;
import com.jetbrains.php.phing.PhingBuildListener;
import com.jetbrains.php.phing.PhingBundle;
import com.jetbrains.php.phing.PhingExecutionHandler;

import icons.PhingIcons;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the build file or target selected in the Phing tool window (action id RunPhingBuild).
 */
public final class PhingRunAction extends AnAction {
  public static final DataKey<PhingBuildFile> SELECTED_BUILD_FILE = DataKey.create("phing.selected.build.file");
  /**
   * Optional: when no target is selected, runBuild receives null in its place.
   */
  public static final DataKey<String> SELECTED_TARGET = DataKey.create("phing.selected.target");

  public PhingRunAction() {
    super(PhingBundle.messagePointer("run.phing.build.action.text"), PhingBundle.messagePointer("run.phing.build.action.description"),
          PhingIcons.Phing);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabled(e.getData(SELECTED_BUILD_FILE) != null);
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // update only reads data from the event, so it is run on a background thread.
    return ActionUpdateThread.BGT;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    PhingBuildFile buildFile = e.getData(SELECTED_BUILD_FILE);
    // Checked again because the data at this point need not match what update saw.
    if (buildFile == null) return;
    // The NULL listener is passed, so the build is started without a listener of its own.
    PhingExecutionHandler.runBuild(buildFile, e.getData(SELECTED_TARGET), null, PhingBuildListener.NULL, e.getDataContext());
  }
}
