package com.jetbrains.php.lang.lexer.managers;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.lexer._PhpLexer;

import java.io.IOException;

/**
 * Reads now document/heredoc bodies. The closing identifier is recognized only when it starts right after a
 * newline and is followed by a newline, by a semicolon and a newline, or by the end of the text.
 */
public class NowDocManager extends ReadingManager {

  /** It is possible to report that end of the current heredoc is detected during last {@link #eat() eating}. */
  public static final int END_SEEN = 0;

  private final StatesManager stManager;
  private String heredocID;

  public static IElementType tryHeredocStart(_PhpLexer lexer) throws IOException {
    String yytextS = lexer.yytext().toString();

    // The match ends with one character after the label, or with ';' and then that character. Both
    // are pushed back to be scanned again. For "EOT;" plus one more character, the label is "EOT"
    // and two characters are pushed back. The text must be at least two characters long.
    int endPos = yytextS.length() - 1;
    char firstRemovableChar = yytextS.charAt(yytextS.length()-2);
    // heredoc is ending with ;
    if (firstRemovableChar == ';') {
      endPos--;
      lexer.yypushback(2);
    } else {
      lexer.yypushback(1);
    }

    String label = yytextS.substring(0, endPos);
    String heredocID = lexer.getNdManager().getHeredocID();
    if (label.equals(heredocID)) {
      lexer.sManager.toPreviousState();
      return PhpTokenTypes.HEREDOC_END;
    } else {
      // Not the closing label: push the text back and rescan it in another lexer state.
      lexer.yypushback(lexer.yylength());
      lexer.yybegin(14);
      return lexer.advance();
    }
  }

  public static IElementType tryHeredocBody(_PhpLexer lexer) throws IOException {
    int result = lexer.getNdManager().eat();
    if (result == NowDocManager.END_SEEN) {
      lexer.sManager.toPreviousState();
      // On END_SEEN the marked position also moves past the label, so the end token covers it.
      lexer.zzMarkedPos += lexer.getNdManager().getHeredocEndLength();
      return PhpTokenTypes.HEREDOC_END;
    }
    else if (result < 0) {
      throw new RuntimeException(lexer.zzBuffer + "@@@" + lexer.zzCurrentPos);
    }
    else {
      lexer.zzMarkedPos += result - 1;
      return PhpTokenTypes.HEREDOC_CONTENTS;
    }
  }

  public NowDocManager(_PhpLexer lexer, StatesManager manager) {
    super(lexer);
    this.stManager = manager;
  }

  public void start() {
    // Strips the 3- or 4-character prefix, then surrounding blanks, then the first and last
    // character, so "<<< 'EOT'" yields EOT.
    heredocID = lexer.yytext().toString();
    heredocID = heredocID.substring(heredocID.charAt(0) == '<' ? 3 : 4);
    heredocID = heredocID.trim();
    heredocID = heredocID.substring(1, heredocID.length() - 1);
    stManager.toState(18);
  }

  public String getHeredocID() {
    return heredocID;
  }

  public int getHeredocEndLength() {
    return heredocID.length();
  }

  private boolean checkForEndDelimiter(int offset) {
    // check for \n
    char cur = safeReadAt(offset);
    if (cur != '\n') {
      return false;
    }
    else {
      // check for HEREDOC_END
      String s = safeReadStringAt(offset + 1, heredocID.length());
      if (!s.equals(heredocID)) {
        return false;
      }
      else {
        // At the end of the text, the label alone or the label followed by ';' still closes the
        // heredoc.
        int after = offset + 1 + heredocID.length();
        // check that we can read at this index
        if (canReadAt(after)) {
          // after heredocID should follow either newline or semicolon ending with newline (or nothing)
          if (safeReadAt(after) != '\n') {
            if (safeReadAt(after) != ';' || (canReadAt(after + 1) && safeReadAt(after + 1) != '\n')) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Returns how many characters come before the newline that opens the closing label. A newline at
   * the current position, or nothing left to read, gives END_SEEN, and the caller treats that as
   * the end of the heredoc.
   */
  public int eat() {
    int offset;
    for (offset = 0 ; canReadAt(offset); offset++) {
      if (checkForEndDelimiter(offset)) {
        return offset > 0 ? offset : END_SEEN;
      }
    }
    return offset > 0 ? offset : END_SEEN;
  }

  @Override
  public void reset() {
    super.reset();
  }


}
