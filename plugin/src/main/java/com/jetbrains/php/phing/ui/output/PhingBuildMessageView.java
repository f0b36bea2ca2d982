/*
 * Shows the output of one Phing run in a read-only text area, with rerun, pause and stop actions
 * in a toolbar on the left. attachTo binds the view to a process and routes its text to print on
 * the UI thread. print and setOutputPaused share the object's monitor, so text is either appended
 * or buffered and is not lost while pause is toggled.
 */
package com.jetbrains.php.phing.ui.output;

import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.ui.ScrollPaneFactory;
import com.jetbrains.php.phing.PhingBuildFile;
import com.jetbrains.php.phing.ui.output.actions.PauseOutputAction;
import com.jetbrains.php.phing.ui.output.actions.RerunAction;
import com.jetbrains.php.phing.ui.output.actions.StopAction;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;

/**
 * The output of one Phing run, with actions to rerun, pause the output and stop. Output that
 * arrives while paused is kept and shown on resume.
 */
public final class PhingBuildMessageView extends JPanel {
  private final PhingBuildFile myBuildFile;
  private final String myTarget;
  private final JTextArea myText = new JTextArea();
  /**
   * Holds text that arrived while paused. It is guarded by this object's monitor.
   */
  private final StringBuilder myPausedOutput = new StringBuilder();
  /**
   * Null until attachTo is first called, which isStopped and stopProcess check for.
   */
  private ProcessHandler myProcessHandler;
  private boolean myOutputPaused;

  public PhingBuildMessageView(Project project, PhingBuildFile buildFile, String target) {
    super(new BorderLayout());
    myBuildFile = buildFile;
    myTarget = target;
    myText.setEditable(false);
    DefaultActionGroup group = new DefaultActionGroup();
    group.add(new RerunAction(this));
    group.add(new PauseOutputAction(this));
    group.add(new StopAction(this));
    add(ActionManager.getInstance().createActionToolbar("PhingMessageViewToolbar", group, false).getComponent(), BorderLayout.WEST);
    add(ScrollPaneFactory.createScrollPane(myText), BorderLayout.CENTER);
  }

  public PhingBuildFile getBuildFile() {
    return myBuildFile;
  }

  public String getTarget() {
    return myTarget;
  }

  /**
   * Each call replaces the handler and clears both the shown text and the paused buffer, so a
   * rerun starts from empty output.
   */
  public void attachTo(@NotNull ProcessHandler handler) {
    myProcessHandler = handler;
    myText.setText("");
    synchronized (this) {
      myPausedOutput.setLength(0);
    }
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        String text = event.getText();
        // Waits until the text is shown, so the output is in the view once the process counts as terminated.
        ApplicationManager.getApplication().invokeAndWait(() -> print(text), ModalityState.any());
      }
    });
  }

  /**
   * Called on the UI thread through invokeAndWait. Being synchronized, it cannot interleave with
   * setOutputPaused, so text is never appended between a resume's flush and its buffer reset.
   */
  synchronized void print(String text) {
    if (myOutputPaused) {
      myPausedOutput.append(text);
    }
    else {
      myText.append(text);
    }
  }

  String getText() {
    return myText.getText();
  }

  public synchronized boolean isOutputPaused() {
    return myOutputPaused;
  }

  /**
   * On resume, the buffered text is appended after what is already shown, in arrival order, and
   * then the buffer is emptied. Pausing again only changes the flag.
   */
  public synchronized void setOutputPaused(boolean outputPaused) {
    myOutputPaused = outputPaused;
    if (!outputPaused) {
      myText.append(myPausedOutput.toString());
      myPausedOutput.setLength(0);
    }
  }

  /**
   * True before any run and after the run ended.
   */
  public boolean isStopped() {
    return myProcessHandler == null || myProcessHandler.isProcessTerminated();
  }

  /**
   * Does nothing before any run, and otherwise asks the current handler to destroy its process.
   */
  public void stopProcess() {
    if (myProcessHandler != null) {
      myProcessHandler.destroyProcess();
    }
  }
}
