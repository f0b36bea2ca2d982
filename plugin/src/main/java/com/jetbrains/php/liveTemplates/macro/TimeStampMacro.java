/*
 * Inserts the current time as milliseconds since the Unix epoch, written in decimal, and ignores
 * its parameters and the quick flag.
 */
package com.jetbrains.php.liveTemplates.macro;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.codeInsight.template.macro.MacroBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Macro inserts timestamp
 */
public class TimeStampMacro extends MacroBase {
    public TimeStampMacro() {
        super("timestamp", "timestamp()");
    }

    @Nullable
    protected Result calculateResult(@NotNull Expression[] params, ExpressionContext expressionContext, final boolean quick) {
        // Extends MacroBase directly rather than PhpMacroBase, so it has no `$a` default. Each
        // evaluation reads the clock again.
        return new TextResult(Long.toString(System.currentTimeMillis()));
    }
}
