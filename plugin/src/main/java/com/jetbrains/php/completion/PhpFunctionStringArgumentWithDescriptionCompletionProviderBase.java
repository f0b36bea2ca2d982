/*
 * Completes a fixed list of described string values inside a string literal passed at a chosen
 * argument position to chosen functions. Subclasses supply the values and a map from function FQN
 * to zero-based argument index; the base checks the position and call, pads values to a common
 * width, adds items in list order and then stops further completion.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public abstract class PhpFunctionStringArgumentWithDescriptionCompletionProviderBase extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
        // The caret token's parent must itself be the string literal, and that literal must be an
        // expected argument of a matching call.
        if (!(parameters.getPosition().getParent() instanceof StringLiteralExpression string) || !isExpectedArgument(string)) {
            return;
        }

        @NotNull List<Pair<String, @Nls String>> description = getLookupElementsWithDescriptions();

        // We want an additional blank space between values and descriptions (just to look a little bit nicer)
        int rightPad = 1 + description.stream()
          .map(it -> it.first.length())
          .max(Integer::compareTo)
          .orElse(1); // By default it does not matter because the list is empty anyway

        // All of the values are hardcoded so that they are shown in the listed order:
        for (int i = 0; i < description.size(); i++) {
            Pair<String, String> entry = description.get(i);

            // With values d, D and jS the longest is 2, so rightPad is 3; the -i argument falls
            // with each entry, so earlier entries get the larger value.
            PhpDateRepresentationFormatCharactersCompletionProvider.addStringLookupItem(result, entry.first, entry.second, -i, rightPad);
        }

        // No other completion contributors add items after this list for the same invocation.
        result.stopHere();
    }

    private boolean isExpectedArgument(StringLiteralExpression string) {
        int index = PhpCodeInsightUtil.getParameterIndex(string);

        if (index < 0) {
            // A negative index counts as no argument position, so nothing is offered.
            return false;
        }

        ParameterListOwner plo = PhpPsiUtil.getParentOfClass(string, ParameterListOwner.class);

        if (!(plo instanceof FunctionReference call)) {
            return false;
        }

        // Cheap checks come first: the call is resolved only when both the index and the name
        // match, and the first matching entry returns true.
        for (Map.Entry<String, Integer> entry : getFunctionFqnsWithParameterIndices().entrySet()) {
            if (index == entry.getValue() &&
                StringUtil.equals(call.getName(), getFunctionName(entry.getKey())) &&
                isResolvedToFqn(call, entry.getKey())) {
                return true;
            }
        }

        return false;
    }

    protected abstract @NotNull List<Pair<String, @Nls String>> getLookupElementsWithDescriptions();

    protected abstract @NotNull Map<String, Integer> getFunctionFqnsWithParameterIndices();

    private static String getFunctionName(String fqn) {
        String shortName = PhpLangUtil.toShortName(fqn);

        int index = shortName.lastIndexOf('.');

        // The name of a built-in function is its short name:
        return index >= 0 ? shortName.substring(index + 1) : shortName;
    }

    private static boolean isResolvedToFqn(FunctionReference call, String fqn) {
        Collection<Function> functions = call.multiResolveStrict(Function.class);

        // An unresolved call yields false, and so does one where any resolved candidate has a
        // different FQN.
        return !functions.isEmpty() && ContainerUtil.all(functions, f -> f.getFQN().equals(fqn));
    }
}
