/*
 * Wraps another prefix matcher so PHP fully qualified names match on their short name or on the
 * name with backslashes removed; for \Foo\Bar that is Bar or FooBar.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.PhpLangUtil;

import org.jetbrains.annotations.NotNull;

public class PhpFqnPrefixMatcher extends PrefixMatcher {
    private final PrefixMatcher myMatcher;

    protected PhpFqnPrefixMatcher(PrefixMatcher matcher, String prefix) {
        super(prefix);
        myMatcher = matcher;
    }

    public PhpFqnPrefixMatcher(PrefixMatcher matcher) {
        super(matcher.getPrefix());
        myMatcher = matcher;
    }

    @Override
    public boolean prefixMatches(@NotNull String fqn) {
        // match short name or just bare fqn with removed '\'
        return myMatcher.prefixMatches(PhpLangUtil.toShortName(fqn)) || myMatcher.prefixMatches(StringUtil.replace(fqn, "\\", ""));
    }

    @Override
    public @NotNull PrefixMatcher cloneWithPrefix(@NotNull String prefix) {
        // Clones the delegate too, so the wrapper keeps its name splitting under the new prefix.
        return new PhpFqnPrefixMatcher(myMatcher.cloneWithPrefix(prefix), prefix);
    }

    @Override
    public int matchingDegree(@NotNull String name) {
        return myMatcher.matchingDegree(name);
    }

    @Override
    public boolean isStartMatch(@NotNull String name) {
        // Only the short name counts as a start match, while matchingDegree passes the full name
        // through unchanged.
        return myMatcher.isStartMatch(PhpLangUtil.toShortName(name));
    }
}
