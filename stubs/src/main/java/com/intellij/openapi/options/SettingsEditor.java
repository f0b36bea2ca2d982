// Stand-in for the IDE platform's SettingsEditor: a form that shows settings of type S and writes
// them back.
package com.intellij.openapi.options;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public abstract class SettingsEditor<S> implements com.intellij.openapi.Disposable {
  protected abstract void resetEditorFrom(@NotNull S s);

  protected abstract void applyEditorTo(@NotNull S s) throws ConfigurationException;

  protected abstract @NotNull JComponent createEditor();

  public final void resetFrom(@NotNull S s) {
    resetEditorFrom(s);
  }

  public final void applyTo(@NotNull S s) throws ConfigurationException {
    applyEditorTo(s);
  }

  public final @NotNull JComponent getComponent() {
    return createEditor();
  }

  private final java.util.List<Runnable> myStateListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  public void addSettingsEditorListener(Runnable listener) {
    myStateListeners.add(listener);
  }

  /** Tells the listeners that the edited values changed. */
  protected final void fireEditorStateChanged() {
    for (Runnable listener : myStateListeners) {
      listener.run();
    }
  }

  /** Called when the editor is disposed; frees what the editor holds. */
  protected void disposeEditor() {
  }

  @Override
  public void dispose() {
    disposeEditor();
  }
}
