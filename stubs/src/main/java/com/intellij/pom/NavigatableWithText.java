// Stand-in for the IDE platform's NavigatableWithText: something to go to, with a text for the action.
package com.intellij.pom;

public interface NavigatableWithText extends Navigatable {
  String getNavigateActionText(boolean focusEditor);
}
