package com.jetbrains.php.lang.inspections.controlFlow.dfa;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import org.jetbrains.annotations.Nullable;

/**
 * Condition analysis of array emptiness checks (count($a) > 0 and the like).
 */
public final class PhpArrayEmptinessConditionDfaAnalyzer {
  private PhpArrayEmptinessConditionDfaAnalyzer() {
  }

  /**
   * The comparison that holds exactly when the given one fails ("<" gives ">=", "===" gives "!=="),
   * or null for a token that is no comparison.
   */
  public static @Nullable IElementType invert(@Nullable IElementType operator) {
    if (operator == PhpTokenTypes.opLESS) return PhpTokenTypes.opGREATER_OR_EQUAL;
    if (operator == PhpTokenTypes.opGREATER_OR_EQUAL) return PhpTokenTypes.opLESS;
    if (operator == PhpTokenTypes.opGREATER) return PhpTokenTypes.opLESS_OR_EQUAL;
    if (operator == PhpTokenTypes.opLESS_OR_EQUAL) return PhpTokenTypes.opGREATER;
    if (operator == PhpTokenTypes.opEQUAL) return PhpTokenTypes.opNOT_EQUAL;
    if (operator == PhpTokenTypes.opNOT_EQUAL) return PhpTokenTypes.opEQUAL;
    if (operator == PhpTokenTypes.opIDENTICAL) return PhpTokenTypes.opNOT_IDENTICAL;
    if (operator == PhpTokenTypes.opNOT_IDENTICAL) return PhpTokenTypes.opIDENTICAL;
    return null;
  }
}
