// Stand-in for the IDE platform's PreferrableNameSuggestionProvider: a name provider that can ask that others are not
// consulted after it.
package com.intellij.refactoring.rename;

public abstract class PreferrableNameSuggestionProvider implements NameSuggestionProvider {
  public boolean shouldCheckOthers() {
    return true;
  }
}
