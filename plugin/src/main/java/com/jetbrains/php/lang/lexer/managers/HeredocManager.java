/*
 * Lexes PHP heredoc strings for the generated lexer. start() records the label after <<< and
 * enters state 16. tryHeredocStart and tryHeredocBody then produce end, content and escape tokens,
 * and eat() measures how far plain body text runs. Labels are kept on a stack so an inner
 * heredoc's label is matched before the outer one's; tryHeredocBody pops the top label once it
 * consumes that label's end.
 */
package com.jetbrains.php.lang.lexer.managers;

import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.Stack;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.lexer._PhpLexer;

import java.io.IOException;

public class HeredocManager extends ReadingManager {
  /**
   * Emits HEREDOC_END when the matched text is exactly the current label; otherwise it rewinds the
   * whole match and rescans in state 12.
   */
  public static IElementType tryHeredocStart(_PhpLexer lexer) throws IOException {
    String txt = (lexer).yytext().toString();
    String token = lexer.getHdManager().getHeredocID();

    // A label that only starts with the identifier, e.g. EOTX for EOT, is body text, not the end.
    if (txt.equals(token)) {
      String left = txt.substring(0, token.length());
      (lexer).yypushback(txt.length() - token.length());

      if (left.equals(token)) {
        (lexer).sManager.toPreviousState();
        return PhpTokenTypes.HEREDOC_END;
      }

    }

    (lexer).yypushback((lexer).yylength());
    (lexer).yybegin(12);

    return (lexer).advance();
  }

  public static IElementType tryHeredocBody(_PhpLexer lexer) {
    int eatResult = lexer.getHdManager().eat();

    // Zero means the end label starts here, or nothing is left to read. The marker skips the
    // indentation and the label, and popping the label makes any outer heredoc's label current.
    if (eatResult == 0) {
      (lexer).sManager.toPreviousState();
      (lexer).zzMarkedPos += lexer.getHdManager().heredocIndentLength + lexer.getHdManager().getHeredocID().length();
      lexer.getHdManager().heredocIDs.pop();
      return PhpTokenTypes.HEREDOC_END;
    } else if (eatResult == -1) {
      char point = (lexer).zzBuffer.charAt((lexer).zzMarkedPos);

      char end = 0;

      // After x, digits up to '9' are consumed; after an octal digit, digits up to '7'; any other
      // escaped character takes one position.
      if (point == 'x') {
        end = '9';
      } else if (point >= '0' && point <= '7') {
        end = '7';
      }

      (lexer).zzMarkedPos++;

      if (end > 0) {
        do {
          (lexer).zzMarkedPos++;
          point = (lexer).zzBuffer.charAt((lexer).zzMarkedPos);
        } while (point <= end && point >= '0');
      }

      return PhpTokenTypes.ESCAPE_SEQUENCE;
    } else if (eatResult < 0) {
      throw new RuntimeException((lexer).zzBuffer + "@@@" + (lexer).zzCurrentPos);
    } else {
      (lexer).zzMarkedPos += eatResult - 1;
      return PhpTokenTypes.HEREDOC_CONTENTS;
    }

  }

  /**
   * heredoc end marks
   */
  private final Stack<String> heredocIDs = new Stack<String>();

  public HeredocManager(_PhpLexer lexer) {
    super(lexer);
  }

  public void start() {
    String text = lexer.yytext().toString();
    // The opening text begins either with "<<<" (3 characters) or with one extra leading character
    // (4). For example, <<<"EOT" becomes "EOT" after trimming and removing the outer double
    // quotes.
    int start = 4;

    if (text.charAt(0) == '<') {
      start = 3;
    }

    text = text.substring(start);
    text = text.trim();

    int beginIndex = 0;
    int endIndex = text.length();

    // Only a leading double quote triggers stripping, and the last character is then dropped
    // without being checked.
    if (text.charAt(beginIndex) == '"') {
      beginIndex++;
      endIndex--;
    }

    heredocIDs.push(text.substring(beginIndex, endIndex));

    lexer.sManager.toState(16);
  }

  public void setCurrentTagName(String tagName){
    heredocIDs.push(tagName);
  }

  @Override
  public String getHeredocID() {
    return heredocIDs.peek();
  }

  /**
   * try to read all data until the line ID
   */
  public int eat() {
    // Returns the offset of the first end label, expression or variable. When one of these sits at
    // offset zero, the result is 0, -3 or -4 respectively.
    int len = 0;

    while (canReadAt(len)) {

      if (checkForEndDelimiter(len)) {
        return len > 0 ? len : 0; // we found end HEREDOC delimiter
      }

      if (checkForExprSubstitution(len)) {
        return len > 0 ? len : -3;
      }

      if (checkForVariable(len)) {
        return len > 0 ? len : -4;
      }

      if (checkForNewLine(len)) {
        // At a newline past 2000 characters, the text read so far is returned, which splits a long
        // body into several content tokens.
        if (len > 2000) {
          return len;
        }
      }

      len++;
    }

    return len > 0 ? len : 0;
  }

  @Override
  public void reset() {
    // Keeps no state of its own to clear, so the label stack is left as it is.
    super.reset();
  }

}
