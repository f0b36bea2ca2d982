package com.jetbrains.php.composer.actions.log.lang.lexer;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.text.CharArrayUtil;
import com.jetbrains.php.composer.actions.log.ComposerLogConsoleViewInterface.MessagePart;

import org.jetbrains.annotations.NotNull;

/**
 * Splits a Composer log into tokens by the prefix each line starts with (as ComposerLogPrefixPrinter writes them): an id
 * line gives the message id and, after " \u2006", the settings tag and its text; a command line the command tag and the
 * command; output and summary lines one token each. Line breaks are white space.
 */
public class ComposerLogLexer extends LexerBase {
  private static final String SETTINGS_TAG = " \u2006";
  /** States: at a line start, after a message id, after a settings tag, after a command tag. */
  private static final int LINE_START = 0, AFTER_ID = 1, AFTER_SETTINGS_TAG = 2, AFTER_COMMAND_TAG = 3;

  private CharSequence myBuffer;
  private int myEnd;
  private int myTokenStart;
  private int myTokenEnd;
  private int myState;
  private int myNextState;
  private IElementType myTokenType;

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myEnd = endOffset;
    myTokenEnd = startOffset;
    myNextState = initialState;
    advance();
  }

  @Override
  public void advance() {
    myTokenStart = myTokenEnd;
    myState = myNextState;
    if (myTokenStart >= myEnd) {
      myTokenType = null;
      return;
    }
    char c = myBuffer.charAt(myTokenStart);
    if (c == '\n') {
      myTokenEnd = myTokenStart + 1;
      while (myTokenEnd < myEnd && myBuffer.charAt(myTokenEnd) == '\n') myTokenEnd++;
      myTokenType = TokenType.WHITE_SPACE;
      myNextState = LINE_START;
      return;
    }
    int lineEnd = lineEnd(myTokenStart);
    myNextState = LINE_START;
    myTokenEnd = lineEnd;
    switch (myState) {
      case AFTER_ID -> {
        if (startsWith(SETTINGS_TAG)) {
          myTokenEnd = myTokenStart + SETTINGS_TAG.length();
          myTokenType = ComposerLogTokenTypes.SETTINGS_ID_TAG_START;
          myNextState = AFTER_SETTINGS_TAG;
        }
        else {
          myTokenType = ComposerLogTokenTypes.TEXT;
        }
      }
      case AFTER_SETTINGS_TAG -> myTokenType = ComposerLogTokenTypes.TEXT;
      case AFTER_COMMAND_TAG -> myTokenType = ComposerLogTokenTypes.COMMAND_TEXT;
      default -> lineStart(c, lineEnd);
    }
  }

  private void lineStart(char c, int lineEnd) {
    if (startsWith(MessagePart.ID.getPrefix())) {
      int idEnd = myTokenStart + 1;
      while (idEnd < lineEnd && myBuffer.charAt(idEnd) != ' ') idEnd++;
      myTokenEnd = idEnd;
      myTokenType = ComposerLogTokenTypes.MESSAGE_ID;
      myNextState = AFTER_ID;
    }
    else if (startsWith(MessagePart.COMMAND.getPrefix())) {
      myTokenEnd = myTokenStart + 1;
      myTokenType = ComposerLogTokenTypes.COMMAND_TAG_START;
      myNextState = lineEnd > myTokenEnd ? AFTER_COMMAND_TAG : LINE_START;
    }
    else if (startsWith(MessagePart.SUCCESS_SUMMARY.getPrefix()) || startsWith(MessagePart.FAILURE_SUMMARY.getPrefix())) {
      myTokenType = ComposerLogTokenTypes.SUMMARY_TEXT;
    }
    else {
      // Output lines, and any line of no known part, are output.
      myTokenType = ComposerLogTokenTypes.OUTPUT_TEXT;
    }
  }

  private int lineEnd(int from) {
    int i = from;
    while (i < myEnd && myBuffer.charAt(i) != '\n') i++;
    return i;
  }

  private boolean startsWith(String prefix) {
    return CharArrayUtil.regionMatches(myBuffer, myTokenStart, myEnd, prefix);
  }

  @Override
  public int getState() {
    return myState;
  }

  @Override
  public IElementType getTokenType() {
    return myTokenType;
  }

  @Override
  public int getTokenStart() {
    return myTokenStart;
  }

  @Override
  public int getTokenEnd() {
    return myTokenEnd;
  }

  @Override
  public @NotNull CharSequence getBufferSequence() {
    return myBuffer;
  }

  @Override
  public int getBufferEnd() {
    return myEnd;
  }
}
