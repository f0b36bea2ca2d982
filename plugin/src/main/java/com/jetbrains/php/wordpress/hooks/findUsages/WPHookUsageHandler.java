/*
 * Provides the find-usages title for a hook symbol by passing the literal's contents into the
 * wp.hook.search.title bundle message. The usage options are not consulted.
 */
package com.jetbrains.php.wordpress.hooks.findUsages;

import com.intellij.find.usages.api.UsageHandler;
import com.intellij.find.usages.api.UsageOptions;
import com.jetbrains.php.wordpress.WPBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class WPHookUsageHandler implements UsageHandler {

    private final WPHookSymbol mySymbol;

    public WPHookUsageHandler(WPHookSymbol symbol) {
        mySymbol = symbol;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Title) @NotNull String getSearchString(@NotNull UsageOptions options) {
        return WPBundle.message("wp.hook.search.title", mySymbol.getElement().getContents());
    }
}
