// Stand-in for the IDE platform's TextCompletionProvider: the completion variants offered in a text field for its text.
package com.intellij.util.textCompletion;

import java.util.Collection;

public interface TextCompletionProvider {
  /** The variants for the text typed so far. */
  Collection<String> getVariants(String text);
}
