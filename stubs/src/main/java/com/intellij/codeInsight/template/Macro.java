// Stand-in for the IDE platform's template Macro: a named function usable in template variables (e.g. "timestamp()").
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;

public abstract class Macro {
  public abstract String getName();

  public String getPresentableName() {
    return getName() + "()";
  }

  public @NotNull String getDefaultValue() {
    return "";
  }

  public abstract Result calculateResult(Expression @NotNull [] params, ExpressionContext context);

  public Result calculateQuickResult(Expression @NotNull [] params, ExpressionContext context) {
    return null;
  }

  public LookupElement[] calculateLookupItems(Expression @NotNull [] params, ExpressionContext context) {
    return null;
  }
}
