// Stand-in for the IDE platform's CompleteMacro: "complete()", which opens code completion at the variable (no completion popup here).
package com.intellij.codeInsight.template.macro;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import org.jetbrains.annotations.NotNull;

public class CompleteMacro extends Macro {
  @Override
  public String getName() {
    return "complete";
  }

  /** The typed text stays as it is: an empty result. */
  @Override
  public Result calculateResult(Expression @NotNull [] params, ExpressionContext context) {
    return new TextResult("");
  }
}
