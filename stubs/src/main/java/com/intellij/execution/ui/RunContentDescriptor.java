// Stand-in for the IDE platform's RunContentDescriptor: what a run tab shows.
package com.intellij.execution.ui;

import javax.swing.JComponent;

public class RunContentDescriptor {
  private final ConsoleView myConsole;
  private final JComponent myComponent;
  private final String myDisplayName;
  private final com.intellij.execution.process.ProcessHandler myProcessHandler;

  public RunContentDescriptor(ConsoleView console, Object processHandler, JComponent component, String displayName) {
    myConsole = console;
    myComponent = component;
    myDisplayName = displayName;
    myProcessHandler = (com.intellij.execution.process.ProcessHandler)processHandler;
  }

  /** The process the run started. */
  public com.intellij.execution.process.ProcessHandler getProcessHandler() {
    return myProcessHandler;
  }

  public ConsoleView getExecutionConsole() {
    return myConsole;
  }

  public JComponent getComponent() {
    return myComponent;
  }

  public String getDisplayName() {
    return myDisplayName;
  }

  public boolean isContentReuseProhibited() {
    return false;
  }

  private com.intellij.ui.content.Content myAttachedContent;

  /** The tool window tab that shows this run. */
  public com.intellij.ui.content.Content getAttachedContent() {
    return myAttachedContent;
  }

  public void setAttachedContent(com.intellij.ui.content.Content content) {
    myAttachedContent = content;
  }

  /** The tabbed layout of the run tab; there is none without a UI. */
  public RunnerLayoutUi getRunnerLayoutUi() {
    return null;
  }
}
