package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Matches a namespace FQN when the typed prefix matches one of its segments or the whole name
 * without the leading backslash, since completion offers every namespace level under the typed
 * parent.
 */
public class PhpNamespacePrefixMatcher extends PrefixMatcher {
  private final PrefixMatcher myMatcher;

  public PhpNamespacePrefixMatcher(@NotNull PrefixMatcher matcher) {
    super(matcher.getPrefix());
    myMatcher = matcher;
  }

  @Override
  public boolean prefixMatches(@NotNull String namespaceFqn) {
    String name = StringUtil.trimStart(namespaceFqn, "\\");
    if (myMatcher.prefixMatches(name)) return true;
    for (String segment : StringUtil.split(name, "\\")) {
      if (myMatcher.prefixMatches(segment)) return true;
    }
    return false;
  }

  @Override
  public @NotNull PrefixMatcher cloneWithPrefix(@NotNull String prefix) {
    return new PhpNamespacePrefixMatcher(myMatcher.cloneWithPrefix(prefix));
  }
}
