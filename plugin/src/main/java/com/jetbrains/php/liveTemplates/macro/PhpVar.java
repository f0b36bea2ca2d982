/*
 * Registers the macro phpVar, whose calculateResult returns null in every case, so it computes no
 * text; the `$a` default comes from PhpMacroBase.
 */
package com.jetbrains.php.liveTemplates.macro;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpVar extends PhpMacroBase {
    public PhpVar() {
        super("phpVar", "phpVar");
    }

    @Nullable
    protected Result calculateResult(@NotNull Expression[] params, ExpressionContext context, final boolean quick) {
        return null;
    }
}
