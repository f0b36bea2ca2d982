/*
 * Suggests PHP variable names for a live template. getNames collects candidates for the PSI parent
 * of the element at the template start, first by place and then by type. calculateResult inserts
 * the first candidate, while calculateLookupItems offers them all, each with a leading `$`.
 */
package com.jetbrains.php.liveTemplates.macro;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSuggestVariableNameMacro extends PhpMacroBase {
    public PhpSuggestVariableNameMacro() {
        super("phpSuggestVariableName", "phpSuggestVariableName()");
    }

    @Nullable
    protected Result calculateResult(@NotNull Expression[] params, ExpressionContext context, final boolean quick) {
        // The first name comes from the place-based list whenever that list is non-empty, so place
        // wins over type. With no names the result is null.
        String name = ContainerUtil.getFirstItem(getNames(context));
        return name != null ? new TextResult("$" + name) : null;
    }

    @Nullable
    public LookupElement[] calculateLookupItems(@NotNull Expression[] params, ExpressionContext context) {
        Collection<String> names = getNames(context);
        // Returns null rather than an empty array when there is nothing to offer.
        return names.isEmpty() ? null : names.stream()
                .map(name -> LookupElementBuilder.create("$" + name))
                .toArray(LookupElement[]::new);
    }

    @NotNull
    private static Collection<String> getNames(@NotNull ExpressionContext context) {
        final PsiElement element = findElementAtCaret(context);
        if (element == null) {
            return Collections.emptyList();
        }
        final List<String> names = ContainerUtil.newSmartList();
        final PsiElement parent = element.getParent();
        // Suggestions are made for the parent of the token at the template start, not for the
        // token itself.
        names.addAll(PhpNameSuggestionUtil.variableNameByPlace(parent));
        // Type-based names are added only when the parent is a PhpTypedElement.
        if (parent instanceof PhpTypedElement) {
            names.addAll(PhpNameSuggestionUtil.variableNameByType((PhpTypedElement) parent, context.getProject(), true));
        }

        return names;
    }
}
