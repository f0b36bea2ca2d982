/*
 * Supplies the if-statement template for wrapping an expression. It has a `true` condition and an
 * `st;` placeholder body; the label comes from the CodeInsightBundle key shown.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.codeInsight.CodeInsightBundle;

import org.jetbrains.annotations.NotNull;

public class PhpExpressionWithIfSurrounder extends PhpWithControlStatementExpressionSurrounder {
  public String getTemplateDescription() {
    return CodeInsightBundle.message("surround.with.if.expression.template");
  }

  @NotNull
  protected String getStatementTemplate() {
    return "if(true){\nst;\n}";
  }
}
