/*
 * Toolbar action that starts the same build again. It takes the build file and target from the
 * view and sends the new run's output back into that same view. It is enabled only once the view
 * reports the build as stopped.
 */
package com.jetbrains.php.phing.ui.output.actions;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.jetbrains.php.phing.PhingBuildListener;
import com.jetbrains.php.phing.PhingBundle;
import com.jetbrains.php.phing.PhingExecutionHandler;
import com.jetbrains.php.phing.ui.output.PhingBuildMessageView;

import org.jetbrains.annotations.NotNull;

public class RerunAction extends AnAction {

    private final PhingBuildMessageView myBuildMessageView;

    public RerunAction(PhingBuildMessageView buildMessageView) {
        super(PhingBundle.message("action.rerun.text"), PhingBundle.message("action.rerun.description"),
                AllIcons.Actions.Rerun);
        myBuildMessageView = buildMessageView;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // PhingBuildListener.NULL is passed as the listener argument, and the event's data context
        // is forwarded to the run.
        PhingExecutionHandler.runBuild(myBuildMessageView.getBuildFile(), myBuildMessageView.getTarget(),
                myBuildMessageView, PhingBuildListener.NULL, e.getDataContext());
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Presentation presentation = e.getPresentation();
        // Enabled only when stopped, the opposite of StopAction's condition, so a build cannot be
        // rerun while still running.
        presentation.setEnabled(myBuildMessageView.isStopped());
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // update only queries the view, so it runs on a background thread.
        return ActionUpdateThread.BGT;
    }
}
