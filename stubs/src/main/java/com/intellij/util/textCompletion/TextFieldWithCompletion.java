// Stand-in for the IDE platform's TextFieldWithCompletion: a one-line text field that offers its provider's completions
// (the stand-in shows no popup).
package com.intellij.util.textCompletion;

import com.intellij.openapi.project.Project;

import javax.swing.JTextField;

public class TextFieldWithCompletion extends JTextField {
  private final TextCompletionProvider myProvider;

  public TextFieldWithCompletion(Project project, TextCompletionProvider provider, String value, boolean oneLineMode,
                                 boolean autoPopup, boolean forceAutoPopup) {
    super(value);
    myProvider = provider;
  }

  public TextCompletionProvider getProvider() {
    return myProvider;
  }
}
