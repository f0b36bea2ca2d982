/*
 * Supplies the declaration of a WordPress hook name: when the project's WPDataService is enabled
 * and WPHookUtils.isHookRegistration accepts the element, that string literal becomes the single
 * WPHookSymbolDeclaration, and otherwise no declarations are returned.
 */
package com.jetbrains.php.wordpress.hooks.findUsages;

import com.intellij.model.psi.PsiSymbolDeclaration;
import com.intellij.model.psi.PsiSymbolDeclarationProvider;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.wordpress.hooks.WPHookUtils;
import com.jetbrains.php.wordpress.settings.WPDataService;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public final class WPHookPsiSymbolDeclarationProvider implements PsiSymbolDeclarationProvider {

    @Override
    public @NotNull Collection<? extends @NotNull PsiSymbolDeclaration> getDeclarations(@NotNull PsiElement element, int offsetInElement) {
        WPDataService dataService = WPDataService.getInstance(element.getProject());
        // The cast below depends on this check passing only for StringLiteralExpression elements.
        // offsetInElement is not used, so the whole literal counts.
        if (dataService.isEnabled() && WPHookUtils.isHookRegistration(element)) {
            return Collections.singletonList(new WPHookSymbolDeclaration((StringLiteralExpression) element));
        }
        return Collections.emptyList();
    }
}
