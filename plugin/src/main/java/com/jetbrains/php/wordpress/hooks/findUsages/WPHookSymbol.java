/*
 * Represents one WordPress hook as a symbol anchored to a single string literal, and serves as
 * both navigation target and find-usages target. Identity comes from the literal: equals and
 * hashCode compare the wrapped element, so symbols built separately over the same literal are
 * equal. Pointers rebuild the symbol from a smart pointer, and getUsageHandler hands the symbol to
 * WPHookUsageHandler for the search title.
 */
package com.jetbrains.php.wordpress.hooks.findUsages;

import com.intellij.find.usages.api.SearchTarget;
import com.intellij.find.usages.api.UsageHandler;
import com.intellij.model.Pointer;
import com.intellij.navigation.NavigatableSymbol;
import com.intellij.openapi.project.Project;
import com.intellij.platform.backend.navigation.NavigationRequest;
import com.intellij.platform.backend.navigation.NavigationTarget;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.SmartPointersKt;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import icons.WordPressIcons;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WPHookSymbol implements NavigatableSymbol, NavigationTarget, SearchTarget {

    @NotNull
    private final StringLiteralExpression myElement;

    public @NotNull StringLiteralExpression getElement() {
        return myElement;
    }

    WPHookSymbol(@NotNull StringLiteralExpression element) {
        myElement = element;
    }

    @Override
    public @NotNull Pointer<WPHookSymbol> createPointer() {
        var lePointer = SmartPointersKt.createSmartPointer(myElement);
        return Pointer.delegatingPointer(lePointer, WPHookSymbol.class, le -> new WPHookSymbol(le));
    }

    @Override
    public @NotNull UsageHandler getUsageHandler() {
        return new WPHookUsageHandler(this);
    }

    @Override
    public @NotNull Collection<? extends NavigationTarget> getNavigationTargets(@NotNull Project project) {
        return Collections.singletonList(this);
    }

    @Override
    public @NotNull TargetPresentation presentation() {
        return computePresentation();
    }

    @Override
    public @NotNull TargetPresentation computePresentation() {
        return TargetPresentation.builder(myElement.getText())
                .icon(WordPressIcons.HookElement)
                .locationText(myElement.getContainingFile().getVirtualFile().getPresentableUrl())
                .presentation();
    }

    @Override
    public @Nullable NavigationRequest navigationRequest() {
        return myElement.navigationRequest();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WPHookSymbol)) return false;
        return myElement.equals(((WPHookSymbol) o).myElement);
    }

    @Override
    public int hashCode() {
        return myElement.hashCode();
    }
}
