/*
 * Surround-with-call intention whose callee text is !empty, so the generated condition reads
 * if(!empty(expr)).
 */
package com.jetbrains.php.lang.intentions.surround;

import org.jetbrains.annotations.NotNull;

public class PhpSurroundWithNotEmptyIntention extends PhpSurroundWithCallBaseIntention {
  public static final String CALLEE_NAME = "!empty";

  @NotNull
  @Override
  protected String getCalleeName() {
    return CALLEE_NAME;
  }
}
