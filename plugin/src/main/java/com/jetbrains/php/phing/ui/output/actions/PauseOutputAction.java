/*
 * Toggle for pausing and resuming the output of a Phing build message view. The paused flag lives
 * on the view, not in the action: isSelected reads it and setSelected writes it. update enables
 * the toggle while the build runs. It also keeps the toggle enabled after a stop if output is
 * still paused, so the user can resume it. It swaps the label between the pause and resume wording
 * to match the current state.
 */
package com.jetbrains.php.phing.ui.output.actions;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.util.NlsActions;
import com.jetbrains.php.phing.PhingBundle;
import com.jetbrains.php.phing.ui.output.PhingBuildMessageView;

import org.jetbrains.annotations.NotNull;

public class PauseOutputAction extends ToggleAction {

    private final PhingBuildMessageView myBuildMessageView;

    public PauseOutputAction(PhingBuildMessageView buildMessageView) {
        // Passing false gives the initial "pause" wording and description; update replaces them
        // once the real state is read from the view.
        super(getText(false), getDescription(false), AllIcons.Actions.Pause);
        myBuildMessageView = buildMessageView;
    }

    @Override
    public boolean isSelected(@NotNull AnActionEvent e) {
        // The view's flag is the single source of truth, so the toggle always shows whatever the
        // view reports.
        return myBuildMessageView.isOutputPaused();
    }

    @Override
    public void setSelected(@NotNull AnActionEvent e, boolean state) {
        myBuildMessageView.setOutputPaused(state);
    }

    @NlsActions.ActionText
    private static String getText(boolean pauseOutput) {
        // A true argument means output is paused, so the next click resumes it; that is why true
        // selects the resume text.
        return pauseOutput ? PhingBundle.message("resume.output.action.text")
                : PhingBundle.message("pause.output.action.text");
    }

    @NlsActions.ActionDescription
    private static String getDescription(boolean pauseOutput) {
        return pauseOutput ? PhingBundle.message("resume.output.action.description")
                : PhingBundle.message("pause.output.action.description");
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        super.update(e);

        Presentation presentation = e.getPresentation();
        boolean pauseOutput = isSelected(e);

        // Stopped and not paused gives disabled; stopped and paused gives enabled, so a paused
        // view can still be resumed after the build ends.
        boolean enabled = !myBuildMessageView.isStopped() || pauseOutput;
        presentation.setEnabled(enabled);

        // When disabled, the text and description keep their last values instead of being
        // relabelled.
        if (enabled) {
            presentation.setText(getText(pauseOutput));
            presentation.setDescription(getDescription(pauseOutput));
        }
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // BGT runs update on a background thread, so isOutputPaused and isStopped are called off
        // the UI thread.
        return ActionUpdateThread.BGT;
    }
}
