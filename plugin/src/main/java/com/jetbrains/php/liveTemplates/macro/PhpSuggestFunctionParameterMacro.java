/*
 * Fills a template variable with the name of the function parameter at the template start.
 * getParameter finds the element and its Parameter, getParameterName reads the name, and
 * calculateResult wraps `$name` in a result that hands focus handling to a CompleteMacro result.
 * Without a parameter it falls back to the `$a` default.
 */
package com.jetbrains.php.liveTemplates.macro;

import com.intellij.codeInsight.CodeInsightSettings;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.codeInsight.template.macro.CompleteMacro;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.psi.elements.Parameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSuggestFunctionParameterMacro extends PhpMacroBase {
    public PhpSuggestFunctionParameterMacro() {
        super("phpSuggestFunctionParameter", "phpSuggestFunctionParameter()");
    }

    @Nullable
    protected Result calculateResult(@NotNull Expression[] params, ExpressionContext context, final boolean quick) {
        final String parameterName = getParameterName(context);
        if (parameterName != null) {
            // The CompleteMacro is built with the negation of the
            // SELECT_AUTOPOPUP_SUGGESTIONS_BY_CHARS setting, and its result is computed here to
            // serve as the delegate.
            final CompleteMacro completeMacro = new CompleteMacro(!CodeInsightSettings.getInstance().SELECT_AUTOPOPUP_SUGGESTIONS_BY_CHARS);
            return new DelegatingTextResult("$" + parameterName, completeMacro.calculateResult(params, context));
        } else {
            // With no parameter the text is `$a`, taken from PhpMacroBase.getDefaultValue.
            return new TextResult(getDefaultValue());
        }
    }

    /**
     * @param context expression context
     * @return null or the name of the function parameter at the caret
     */
    @Nullable
    protected String getParameterName(@NotNull ExpressionContext context) {
        final Parameter parameter = getParameter(context);
        return parameter != null ? parameter.getName() : null;
    }

    @Nullable
    private static Parameter getParameter(@NotNull ExpressionContext context) {
        final PsiElement element = findElementAtCaret(context);
        return element != null ? PhpWorkaroundUtil.getFunctionParameter(element) : null;
    }

    /**
     * Keeps its own text, so the field shows `$name`, but forwards handleFocused to the completion
     * result, so focusing the field runs that result's handling instead of TextResult's.
     */
    private static class DelegatingTextResult extends TextResult {
        private final Result delegate;

        public DelegatingTextResult(@NotNull String text, @NotNull Result result) {
            super(text);
            delegate = result;
        }

        @Override
        public void handleFocused(PsiFile file, Document document, int start, int end) {
            delegate.handleFocused(file, document, start, end);
        }
    }
}
