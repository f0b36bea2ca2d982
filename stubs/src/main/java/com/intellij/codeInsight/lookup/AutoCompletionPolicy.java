// Stand-in for the IDE platform's AutoCompletionPolicy: whether a lone completion item is inserted at once.
package com.intellij.codeInsight.lookup;

public enum AutoCompletionPolicy {
  NEVER_AUTOCOMPLETE, SETTINGS_DEPENDENT, GIVE_CHANCE_TO_OVERWRITE, ALWAYS_AUTOCOMPLETE
}
