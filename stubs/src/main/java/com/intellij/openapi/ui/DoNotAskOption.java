// Stand-in for the IDE platform's DoNotAskOption: the "do not ask again" box of a dialog.
package com.intellij.openapi.ui;

public interface DoNotAskOption {
  void setToBeShown(boolean toBeShown, int exitCode);

  abstract class Adapter implements DoNotAskOption {
    public abstract void rememberChoice(boolean isSelected, int exitCode);

    @Override
    public void setToBeShown(boolean toBeShown, int exitCode) {
      rememberChoice(!toBeShown, exitCode);
    }
  }
}
