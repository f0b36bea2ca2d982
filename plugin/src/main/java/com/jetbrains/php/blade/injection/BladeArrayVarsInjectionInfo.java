/*
 * Injects PHP into a Blade directive parameter that holds an array literal written as ([...]) or
 * (array(...)). register uses the parameter text between its parentheses as the injected range.
 * When string keys can be read from the array, register appends a PHP block of @var doc comments,
 * one per key, after the suffix so those names resolve as variables. The key scan gives up on the
 * whole array when any matched entry fails a check.
 */
package com.jetbrains.php.blade.injection;

import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.blade.psi.BladePsiLanguageInjectionHost;
import com.jetbrains.php.blade.psi.BladeTokenTypes;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladeArrayVarsInjectionInfo extends BladeInjectionInfo {

    /**
     * Matches one entry: a quoted key, then optionally => and a value that may be quoted, ending
     * at a comma or at the end of text; the lazy value stops at the first such point.
     */
    private static final Pattern KEY_VALUE_REGEXP = Pattern.compile("(?<quote1>[\"'])(?<key>[\\w\\d]+)(?<quote2>[\"'])\\s*(?<delimiter>=>)?\\s*(?<quote3>[\"'])?(?<value>.*?)(?<quote4>[\"'])?(\\s*,|$)");

    public BladeArrayVarsInjectionInfo(@NotNull String phpPrefix, @NotNull String phpSuffix) {
        super(phpPrefix, phpSuffix, BladeTokenTypes.DIRECTIVE_PARAMETER_CONTENT);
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
    public void register(MultiHostRegistrar registrar, BladePsiLanguageInjectionHost host, PsiElement child, @NotNull String prefix) {
        final String parametersText = child.getText();
        String variables = extractVariablesFromArray(parametersText);
        String additionalSuffix = variables != null ? "<?php "+variables+" ?>" : "";
        // The range skips the opening and closing parenthesis; Math.max keeps it from going
        // negative when the child is shorter than both, and shiftLeft makes it relative to the
        // host.
        int startOffset = child.getTextOffset() + getBladePrefixLength();
        int endOffset = child.getTextOffset() + child.getTextLength() - getBladeSuffixLength();
        endOffset = Math.max(startOffset, endOffset);
        TextRange rangeInsideHost = new TextRange(startOffset, endOffset).shiftLeft(host.getTextRange().getStartOffset());
        registrar.addPlace(prefix + getPhpPrefix(), getPhpSuffix() + additionalSuffix,
                host,
                rangeInsideHost);
    }

    @Nullable
    private static String extractVariablesFromArray(String stringValue) {
        String arrayInnerContent = extractArrayValue(stringValue);
        if (arrayInnerContent == null) {
            return null;
        }
        Matcher matcher = KEY_VALUE_REGEXP.matcher(arrayInnerContent);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            if (matcher.groupCount() < 3) {
                return null;
            }
            // Mismatched key quotes, as in 'a", make the whole scan return null.
            if (!Objects.equals(matcher.group("quote1"), matcher.group("quote2"))) {
                return null;
            }
            // With => the value must be well formed; without it, the entry counts only as a bare
            // quoted name, as in ['a', 'b'].
            String key = "=>".equals(matcher.group("delimiter")) ? extractKeyFromKeyValue(matcher) : extractKeyFromValue(matcher);
            if (key == null) {
                return null;
            }
            result.append("/** @var $");
            result.append(matcher.group("key"));
            result.append(" mixed **/");
        }
        // An array with no matched entries gives null, so no extra PHP block is added.
        return result.length() > 0 ? result.toString() : null;
    }

    @Nullable
    private static String extractArrayValue(String stringValue) {
        // The offsets 2 and 7 are the lengths of "([" and "(array("; both forms drop the two
        // closing characters.
        if (stringValue.startsWith("([") && stringValue.endsWith("])")) {
            return stringValue.substring( 2, stringValue.length() - 2);
        } else if (stringValue.startsWith("(array(") && stringValue.endsWith("))")) {
            return stringValue.substring(7, stringValue.length() - 2);
        } else {
            return null;
        }
    }

    @Nullable
    private static String extractKeyFromKeyValue(Matcher matcher) {
        // The opening and closing value quotes must agree, either both absent or the same
        // character.
        if (!Objects.equals(matcher.group("quote3"), matcher.group("quote4"))) {
            return null;
        }
        if (matcher.group("value") == null) {
            return null;
        } else if (StringUtil.isNotEmpty(matcher.group("value"))) {
            return matcher.group("key");
        } else if ("'".equals(matcher.group("quote3")) || "\"".equals(matcher.group("quote3"))) {
            return matcher.group("key");
        }
        return null;
    }

    @Nullable
    private static String extractKeyFromValue(Matcher matcher) {
        // Reached only without =>, so any text after the quoted key, as in 'a' 'b', rejects the
        // entry.
        if (StringUtil.isNotEmpty(matcher.group("value"))
                || StringUtil.isNotEmpty(matcher.group("delimiter"))) {
            return null;
        }
        return matcher.group("key");
    }
}
