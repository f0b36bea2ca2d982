// Stand-in for the IDE platform's TextFieldWithHistoryWithBrowseButton: a text field with history and a "..." browse button.
package com.intellij.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.ComponentWithBrowseButton;

public class TextFieldWithHistoryWithBrowseButton extends ComponentWithBrowseButton<TextFieldWithHistory> implements Disposable {
  public TextFieldWithHistoryWithBrowseButton() {
    super(new TextFieldWithHistory(), null);
  }

  public String getText() {
    return getChildComponent().getText();
  }

  @Override
  public void dispose() {
  }
}
