/*
 * Answers find-usages requests for hook symbols by returning a lazy query, so nothing is searched
 * until the query is run. When it runs, the symbol is rebuilt from its pointer under a read
 * action. Each element that WPHookUtils.getHookUsages finds in the request's scope is then fed to
 * the consumer as a WPHookUsage.
 */
package com.jetbrains.php.wordpress.hooks.findUsages;

import com.intellij.find.usages.api.PsiUsage;
import com.intellij.find.usages.api.SearchTarget;
import com.intellij.find.usages.api.Usage;
import com.intellij.find.usages.api.UsageSearchParameters;
import com.intellij.find.usages.api.UsageSearcher;
import com.intellij.model.Pointer;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.AbstractQuery;
import com.intellij.util.Processor;
import com.intellij.util.Query;
import com.jetbrains.php.wordpress.hooks.WPHookUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WpHookUsageSearcher implements UsageSearcher {

    @Override
    public @Nullable Query<? extends Usage> collectSearchRequest(@NotNull UsageSearchParameters parameters) {
        SearchTarget target = parameters.getTarget();
        // Returning null means this searcher contributes no query for targets other than
        // WPHookSymbol.
        if (!(target instanceof WPHookSymbol)) {
            return null;
        }
        return usageQuery((WPHookSymbol) target, parameters.getSearchScope());
    }

    @NotNull
    public static Query<Usage> usageQuery(@NotNull WPHookSymbol target,
                                          @NotNull SearchScope scope) {
        return new AbstractQuery<>() {
            // The symbol is restored from a pointer inside the read action, so a stale element yields no usages
            private final Pointer<WPHookSymbol> hookSymbolPointer = target.createPointer();

            @Override
            protected boolean processResults(@NotNull Processor<? super Usage> consumer) {
                Boolean result = ReadAction.compute(() -> {
                    WPHookSymbol hookSymbol = hookSymbolPointer.dereference();
                    // A symbol whose literal no longer exists gives an empty result. Returning
                    // true reports that processing was not stopped.
                    if (hookSymbol == null) {
                        return true;
                    }
                    var hookUsageQuery = WPHookUtils.getHookUsages(hookSymbol.getElement(), scope);
                    // Each found element becomes a text usage over its range relative to its
                    // parent, flagged by whether it is a registration. allMatch stops at the first
                    // element the consumer rejects and returns false, which processResults passes
                    // on as a stop signal.
                    boolean completed = hookUsageQuery
                            .map(sle -> (Usage) new WPHookUsage(PsiUsage.textUsage(sle, sle.getTextRangeInParent()),
                                    WPHookUtils.isRegistration(sle)))
                            .allMatch(consumer::process);
                    return completed;
                });
                return result;
            }
        };
    }
}
