package com.jetbrains.php.lang.parser.parsing.functions;

import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

/**
 * The optional "&" that makes a function return, a parameter pass or a foreach value bind by
 * reference.
 */
public final class IsReference {
  private IsReference() {
  }

  public static boolean parse(PhpPsiBuilder builder) {
    return builder.compareAndEat(PhpTokenTypes.opBIT_AND);
  }
}
