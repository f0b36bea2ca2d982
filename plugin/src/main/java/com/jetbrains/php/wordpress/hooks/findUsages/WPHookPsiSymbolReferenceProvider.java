/*
 * Links hook invocations to hook symbols. When WPDataService is enabled and
 * WPHookUtils.isHookInvocation accepts the host, the host gets one WPHookSymbolReference to a
 * WPHookSymbol built on that same literal. No search requests are contributed here; hook usages
 * are gathered by WpHookUsageSearcher.
 */
package com.jetbrains.php.wordpress.hooks.findUsages;

import com.intellij.model.Symbol;
import com.intellij.model.psi.PsiExternalReferenceHost;
import com.intellij.model.psi.PsiSymbolReference;
import com.intellij.model.psi.PsiSymbolReferenceHints;
import com.intellij.model.psi.PsiSymbolReferenceProvider;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.wordpress.hooks.WPHookUtils;
import com.jetbrains.php.wordpress.settings.WPDataService;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public final class WPHookPsiSymbolReferenceProvider implements PsiSymbolReferenceProvider {

    @Override
    public @NotNull Collection<? extends @NotNull PsiSymbolReference> getReferences(@NotNull PsiExternalReferenceHost element, @NotNull PsiSymbolReferenceHints hints) {
        WPDataService dataService = WPDataService.getInstance(element.getProject());
        // Hints are ignored. The cast needs the invocation check to pass only for
        // StringLiteralExpression hosts.
        if (dataService.isEnabled() && WPHookUtils.isHookInvocation(element)) {
            return Collections.singletonList(new WPHookSymbolReference(new WPHookSymbol((StringLiteralExpression) element)));
        }
        return Collections.emptyList();
    }

    @Override
    public @NotNull Collection<? extends @NotNull SearchRequest> getSearchRequests(@NotNull Project project, @NotNull Symbol target) {
        return Collections.emptyList();
    }
}
