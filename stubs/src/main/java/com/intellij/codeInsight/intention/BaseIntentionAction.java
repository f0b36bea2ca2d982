// Stand-in for the IDE platform's BaseIntentionAction: an intention whose text can be set while checking availability.
package com.intellij.codeInsight.intention;

import org.jetbrains.annotations.NotNull;

public abstract class BaseIntentionAction implements IntentionAction {
  private String myText = "";

  @Override
  public @NotNull String getText() {
    return myText;
  }

  protected void setText(@NotNull String text) {
    myText = text;
  }
}
