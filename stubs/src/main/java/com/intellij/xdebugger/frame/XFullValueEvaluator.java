// Stand-in for the IDE platform's XFullValueEvaluator: fetches the whole text of a value shown cut short, behind a link.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.NotNull;

public abstract class XFullValueEvaluator {
  private final String myLinkText;

  protected XFullValueEvaluator() {
    this("View");
  }

  protected XFullValueEvaluator(@NotNull String linkText) {
    myLinkText = linkText;
  }

  public @NotNull String getLinkText() {
    return myLinkText;
  }

  /** Whether the fetched value is shown in a popup. */
  public boolean isShowValuePopup() {
    return true;
  }

  public abstract void startEvaluation(@NotNull XFullValueEvaluationCallback callback);

  /** Receives the whole value, or why it could not be had. */
  public interface XFullValueEvaluationCallback {
    void evaluated(@NotNull String fullValue);

    void errorOccurred(@NotNull String errorMessage);
  }
}
