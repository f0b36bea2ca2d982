/*
 * Supplies the label and the `while(true){\nst;\n}` template for wrapping an expression in a while
 * loop.
 */
package com.jetbrains.php.surroundWith;

import org.jetbrains.annotations.NotNull;

public class PhpExpressionWithWhileSurrounder extends PhpWithControlStatementExpressionSurrounder {
  public String getTemplateDescription() {
    return "while(expr){...}";
  }

  @NotNull
  protected String getStatementTemplate() {
    return "while(true){\nst;\n}";
  }
}
