package com.jetbrains.php.remote.interpreter.ui;

import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A labelled component of the PHP project settings, shown for the remote interpreters it is available for.
 */
public abstract class PhpProjectConfigComponent {
  private JComponent myComponent;
  private String myLabel;

  protected void init(@NotNull JComponent component, @NotNull String label) {
    myComponent = component;
    myLabel = label;
  }

  public JComponent getComponent() {
    return myComponent;
  }

  public String getLabel() {
    return myLabel;
  }

  public abstract boolean isAvailable(@NotNull PhpRemoteSdkAdditionalData data);

  public abstract void onInterpreterChange(@NotNull String interpreterId, @NotNull PhpRemoteSdkAdditionalData data);
}
