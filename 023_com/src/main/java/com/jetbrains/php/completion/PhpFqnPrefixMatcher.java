/*
 * Wraps another prefix matcher so that candidate names are tested with every backslash removed,
 * letting a namespaced name match a prefix typed without separators; cloning and matching degree
 * pass through to the wrapped matcher.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

public class PhpFqnPrefixMatcher extends PrefixMatcher {
  private final PrefixMatcher myMatcher;

  protected PhpFqnPrefixMatcher(PrefixMatcher matcher, String prefix) {
    super(prefix);
    myMatcher = matcher;
  }

  @Override
  public boolean prefixMatches(@NotNull String name) {
    name = StringUtil.replace(name, "\\", "");
    return myMatcher.prefixMatches(name);
  }

  @Override
  @NotNull
  public PrefixMatcher cloneWithPrefix(@NotNull String prefix) {
    // Clones the inner matcher with the new prefix as well.
    return new PhpFqnPrefixMatcher(myMatcher.cloneWithPrefix(prefix), prefix);
  }

  @Override
  public int matchingDegree(String string) {
    // Unlike prefixMatches, the string is passed on with its backslashes kept.
    return myMatcher.matchingDegree(string);
  }
}
