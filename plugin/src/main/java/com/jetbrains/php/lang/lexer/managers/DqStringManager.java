package com.jetbrains.php.lang.lexer.managers;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.lexer._PhpLexer;

public class DqStringManager extends ReadingManager {
  public DqStringManager(_PhpLexer lexer) {
    super(lexer);
  }

  public IElementType tryStringBody(_PhpLexer lexer, char ditto, IElementType T_NOT_ESCAPED_BODY, IElementType T_END) {
    int eatResult = eat(ditto);
    if (eatResult == END_SEEN) {
      lexer.sManager.toPreviousState();
      return T_END;
    }
    else if (eatResult == SIMPLE_ESCAPE_SEEN) {
      lexer.zzMarkedPos++;
      return PhpTokenTypes.ESCAPE_SEQUENCE;
    }
    else if (eatResult < 0) {
      throw new RuntimeException(lexer.zzBuffer + "@@@" + lexer.zzCurrentPos);
    }
    else {
      lexer.zzMarkedPos += eatResult - 1;
      return T_NOT_ESCAPED_BODY;
    }
  }

  /**
   * Consumes the string according the following reg ex ([^\"]|(\\\\)*\\\")*
   * return number of accepted (consumed) characters
   */
  // TODO: write more readable code
  private int eat(char ditto) {
    int pos = 0;
    int s = 0;
    while (true) {
      // s counts high surrogates, so the result is pos - s; for "a", a surrogate pair and "b"
      // before the quote, pos is 4 and the result is 3.
      char c = safeReadAt(pos);
      if (c == ditto) {
        // if escaped
        int slashCount = 0;
        int slashPos = pos;
        // count the backslashes directly before the quote;
        // an odd count means the quote itself is escaped
        while (safeReadAt(--slashPos) == '\\') ++slashCount;
        if (slashCount % 2 != 1) {
          // An unescaped quote at pos 0 yields 0, which equals END_SEEN, so the caller ends the
          // string.
          return pos - s;
        }
      }
      else if (c == END) {
        // At the buffer end with nothing consumed, END_SEEN makes the caller end the string and
        // pop the state.
        return pos > 0 ? pos - s : END_SEEN;
      }
      else if (Character.isHighSurrogate(c)) {
        ++s;
      }
      else if (checkForExprSubstitution(pos)) {
        return pos > 0 ? pos - s : EXPR_SUBST_SEEN;
      }
      else if (checkForVariable(pos)) {
        return pos > 0 ? pos - s : VARIABLE_SEEN;
      }
      ++pos;
    }
  }

  @Override
  public void reset() {
    super.reset();
  }
}
