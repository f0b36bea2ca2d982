// Stand-in for the IDE platform's ConsoleViewImpl: the editor-based console (here: it keeps no editor; what it is given,
// printed or read from the process it is attached to, it shows in its text component and prints to the host's standard
// output as it comes).
package com.intellij.execution.impl;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

public class ConsoleViewImpl implements ConsoleView {
  /** What the console shows: the text printed in it. */
  private final javax.swing.JTextArea myComponent = new javax.swing.JTextArea();

  private final Project myProject;

  public ConsoleViewImpl(Project project, boolean viewer) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }

  /** The container the console's component sits in, or null while it is not shown. */
  public java.awt.Container getParent() {
    return myComponent.getParent();
  }

  /** The editor the console shows its text in; the stand-in makes none. */
  protected com.intellij.openapi.editor.ex.EditorEx doCreateConsoleEditor() {
    return null;
  }

  public void printHyperlink(String hyperlinkText, com.intellij.execution.filters.HyperlinkInfo info) {
    print(hyperlinkText, ConsoleViewContentType.NORMAL_OUTPUT);
  }

  public void scrollTo(int offset) {
  }

  public void scrollToEnd() {
  }

  /** Moves text printed so far into the document; the stand-in keeps none. */
  public void flushDeferredText() {
  }

  protected void doClear() {
  }

  /** Waits until the processes whose output the console shows, but the one given, have ended and delivered all of it. */
  public void waitForProcesses(ProcessHandler other) {
    for (ProcessHandler process : myProcesses) if (process != other) process.waitFor();
  }

  public Editor getEditor() {
    return null;
  }

  /** The processes whose output the console shows. */
  protected final java.util.List<ProcessHandler> myProcesses = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** Prints the process's output (stdout, stderr and the run's system messages) as it comes. */
  public void attachToProcess(ProcessHandler processHandler) {
    myProcesses.add(processHandler);
    processHandler.addProcessListener(new com.intellij.execution.process.ProcessAdapter() {
      @Override
      public void onTextAvailable(com.intellij.execution.process.ProcessEvent event, com.intellij.openapi.util.Key outputType) {
        print(event.getText(), ConsoleViewContentType.getConsoleViewType(outputType));
      }
    });
  }

  @Override
  public void print(String text, ConsoleViewContentType contentType) {
    synchronized (myComponent) {
      myComponent.append(text);
    }
    synchronized (System.out) {
      System.out.print(text);
      System.out.flush();
    }
  }

  @Override
  public void clear() {
    synchronized (myComponent) {
      myComponent.setText("");
    }
  }

  @Override
  public JComponent getComponent() {
    return myComponent;
  }

  public JComponent getPreferredFocusableComponent() {
    return myComponent;
  }

  @Override
  public AnAction[] createConsoleActions() {
    return new AnAction[0];
  }

  @Override
  public void dispose() {
  }
}
