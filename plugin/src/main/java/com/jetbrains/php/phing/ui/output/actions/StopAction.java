/*
 * Toolbar action that asks the build message view to stop its running process. It is enabled only
 * while the view is not stopped, the opposite of RerunAction's condition.
 */
package com.jetbrains.php.phing.ui.output.actions;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.jetbrains.php.phing.PhingBundle;
import com.jetbrains.php.phing.ui.output.PhingBuildMessageView;

import org.jetbrains.annotations.NotNull;

public class StopAction extends AnAction {

    private final PhingBuildMessageView myBuildMessageView;

    public StopAction(PhingBuildMessageView buildMessageView) {
        super(PhingBundle.message("stop.action.text"), PhingBundle.message("stop.action.description"),
                AllIcons.Actions.Suspend);
        myBuildMessageView = buildMessageView;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // Stopping is delegated entirely to the view; afterwards isStopped is expected to turn
        // true, which disables this action and enables RerunAction.
        myBuildMessageView.stopProcess();
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Presentation presentation = e.getPresentation();
        // Re-evaluated on each update, so the button tracks the view's state without this action
        // storing any.
        presentation.setEnabled(!myBuildMessageView.isStopped());
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // update only reads the view's stopped flag, so it runs on a background thread.
        return ActionUpdateThread.BGT;
    }
}
