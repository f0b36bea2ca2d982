// Stand-in for the IDE platform's AbstractWizardStepEx: a wizard page that names its neighbours by id and tells its
// listeners when its state changes.
package com.intellij.ide.wizard;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractWizardStepEx {
  private final String myTitle;
  private final List<Listener> myListeners = new CopyOnWriteArrayList<>();

  public enum CommitType {
    Prev, Next, Finish
  }

  public interface Listener {
    void stateChanged();

    void doNextAction();
  }

  protected AbstractWizardStepEx(String title) {
    myTitle = title;
  }

  public String getTitle() {
    return myTitle;
  }

  public void addStepListener(Listener listener) {
    myListeners.add(listener);
  }

  protected void fireStateChanged() {
    for (Listener l : myListeners) l.stateChanged();
  }

  protected void fireGoNext() {
    for (Listener l : myListeners) l.doNextAction();
  }

  @NotNull
  public abstract Object getStepId();

  public abstract Object getNextStepId();

  public abstract Object getPreviousStepId();

  public abstract boolean isComplete();

  public abstract void commit(CommitType commitType) throws CommitStepException;

  public abstract JComponent getComponent();

  public abstract JComponent getPreferredFocusedComponent();

  public String getHelpId() {
    return null;
  }
}
