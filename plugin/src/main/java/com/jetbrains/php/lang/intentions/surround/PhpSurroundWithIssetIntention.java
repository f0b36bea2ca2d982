/*
 * Surround-with-call intention whose callee is isset, generating if(isset(expr)){...} around the
 * statement.
 */
package com.jetbrains.php.lang.intentions.surround;

import org.jetbrains.annotations.NotNull;

public class PhpSurroundWithIssetIntention extends PhpSurroundWithCallBaseIntention {
  public static final String CALLEE_NAME = "isset";

  @NotNull
  @Override
  protected String getCalleeName() {
    return CALLEE_NAME;
  }
}
