/*
 * Injects PHP into a Blade directive parameter so that the text of the injected range appears
 * twice in the generated code. It appears once as the editable range and once copied into the
 * suffix, between a middle part and the PHP suffix. register builds that suffix from the host
 * text. convertInjectedRangeToInnerVisible maps a range in the injected PHP back to the visible
 * parameter, which sits right after the PHP prefix. The description and toString show the three
 * fixed parts.
 */
package com.jetbrains.php.blade.injection;

import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.blade.psi.BladePsiLanguageInjectionHost;
import com.jetbrains.php.blade.psi.BladeTokenTypes;
import com.jetbrains.php.blade.psi.BladeTranslatableElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladeDoubleInjectionInfo extends BladeInjectionInfo {
    /**
     * Fixed PHP text placed between the injected range and its copy in the suffix.
     */
    @NotNull
    private final String myMiddlePart;

    public BladeDoubleInjectionInfo(@NotNull String phpPrefix, @NotNull String phpMiddlePart, @NotNull String phpSuffix) {
        super(phpPrefix, phpSuffix, BladeTokenTypes.DIRECTIVE_PARAMETER_CONTENT);
        myMiddlePart = phpMiddlePart;
    }

    @Override
    public int getBladePrefixLength() {
        return "(".length();
    }

    @Override
    public int getBladeSuffixLength() {
        return ")".length();
    }

    @Override
    public boolean isConfigurable() {
        return false;
    }

    @Nullable
    @Override
    public String getUnmodifiablePresentableDescription() {
        return "(\"" + getPhpPrefix() + "\", \"" + myMiddlePart + "\", \"" + getPhpSuffix() + "\")";
    }

    @Override
    public @Nullable TextRange convertInjectedRangeToInnerVisible(BladeTranslatableElement host,
                                                                  TextRange injected,
                                                                  int length,
                                                                  boolean showEmptyBorderIntersections) {
        // Visible parameter length without the enclosing parentheses; for example, a host length
        // of 5 gives 5 - 1 - 1 = 3.
        int injectedTextLength = host.getTextLength() - getBladePrefixLength() - getBladeSuffixLength();

        // Keeps ranges that overlap or touch the span from the PHP prefix length to the prefix
        // length plus injectedTextLength, where the parameter lies in injected coordinates.
        if (injected.getEndOffset() >= getPhpPrefix().length() &&
                injected.getStartOffset() <= getPhpPrefix().length() + injectedTextLength) {

            if (!showEmptyBorderIntersections &&
                    (injected.getEndOffset() == getPhpPrefix().length() ||
                            injected.getStartOffset() == getPhpPrefix().length() + injectedTextLength)) {
                // do not show a range that only touches an injected element boundary
                return null;
            }

            // Clips to that span and shifts past the opening parenthesis. Example: prefix length
            // 6, injectedTextLength 3 and injected [5,8] give start 0 and end min(2,3) = 2, so the
            // result is [1,3].
            final int start = Math.max(injected.getStartOffset() - getPhpPrefix().length(), 0);
            final int end = Math.min(injected.getEndOffset() - getPhpPrefix().length(), injectedTextLength);
            return TextRange.create(getBladePrefixLength() + start, getBladePrefixLength() + end);
        }
        return null;
    }

    @Override
    public void register(MultiHostRegistrar registrar, BladePsiLanguageInjectionHost host, PsiElement child, @NotNull String prefix) {
        final TextRange rangeInsideHost = getRangeInsideHost(host, child);
        // Example: middle part ",", range text $x and PHP suffix ");" give the suffix ",$x);".
        final String suffix = myMiddlePart + rangeInsideHost.substring(host.getText()) + getPhpSuffix();
        registrar.addPlace(prefix + getPhpPrefix(), suffix, host, rangeInsideHost);
    }

    @Override
    @NonNls
    public String toString() {
        return "BIIInfo{prefix='" + getPhpPrefix() + "', middlePart='" + myMiddlePart + "', suffix='" + getPhpSuffix() + "\\}";
    }
}
