// Stand-in for the IDE platform's DuplexConsoleView: two consoles in one place, one of them shown at a time.
package com.intellij.execution.console;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class DuplexConsoleView<S extends ConsoleView, T extends ConsoleView> extends JPanel implements ConsoleView {
  private final S myPrimaryConsoleView;
  private final T mySecondaryConsoleView;
  private final String myStateStorageKey;
  private boolean myPrimary = true;

  public DuplexConsoleView(S primaryConsoleView, T secondaryConsoleView, String stateStorageKey) {
    super(new BorderLayout());
    myPrimaryConsoleView = primaryConsoleView;
    mySecondaryConsoleView = secondaryConsoleView;
    // The key is only kept here. The IDE's version saves the chosen console under it and restores
    // that choice, but here each view starts on the primary console.
    myStateStorageKey = stateStorageKey;
    add(primaryConsoleView.getComponent(), BorderLayout.CENTER);
  }

  public void enableConsole(boolean primary) {
    if (primary == myPrimary) return;
    removeAll();
    add((primary ? myPrimaryConsoleView : mySecondaryConsoleView).getComponent(), BorderLayout.CENTER);
    myPrimary = primary;
  }

  public boolean isPrimaryConsoleEnabled() {
    return myPrimary;
  }

  public S getPrimaryConsoleView() {
    return myPrimaryConsoleView;
  }

  public T getSecondaryConsoleView() {
    return mySecondaryConsoleView;
  }

  @Override
  public void print(String text, ConsoleViewContentType contentType) {
    myPrimaryConsoleView.print(text, contentType);
    mySecondaryConsoleView.print(text, contentType);
  }

  @Override
  public void clear() {
    myPrimaryConsoleView.clear();
    mySecondaryConsoleView.clear();
  }

  @Override
  public JComponent getComponent() {
    return this;
  }

  @Override
  public AnAction[] createConsoleActions() {
    // Only the primary console's actions are returned; the IDE's version also adds an action that
    // switches between the two consoles.
    return myPrimaryConsoleView.createConsoleActions();
  }

  @Override
  public void attachToProcess(ProcessHandler processHandler) {
    myPrimaryConsoleView.attachToProcess(processHandler);
    mySecondaryConsoleView.attachToProcess(processHandler);
  }

  @Override
  public void dispose() {
    myPrimaryConsoleView.dispose();
    mySecondaryConsoleView.dispose();
  }
}
