/*
 * Each call to locateToken continues from the end of the previous token and dispatches on the
 * state, whose units digit is the block and whose tens digit an open quote. Every branch finishes
 * through token(), which sets the token's end, its type and the state for the next token. getState
 * reports the state the current token began in, so restarting at a token's start with that state
 * gives the same tokens again.
 */
package com.jetbrains.twig;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.text.CharArrayUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Splits a Twig template into tokens: the text between Twig's delimiters is TEMPLATE_HTML_TEXT,
 * "{# ... #}" a COMMENT, and inside "{% ... %}" and "{{ ... }}" the words, literals and operators of
 * the expression language. The first word after "{%" is the TAG_NAME. A string is three tokens: its
 * quotes and the text between them.
 * <p>
 * State: 0 in template text, 1 after "{%" before the tag name, 2 in a tag, 3 in a print block; plus
 * 10 inside a single-quoted and 20 inside a double-quoted string.
 */
public class TwigLexer extends LexerBase {
  /**
   * States add up: a single-quoted string inside a tag is 2 + 10 = 12, which locateToken splits
   * back with % 10.
   */
  private static final int TEXT = 0, TAG_START = 1, TAG = 2, PRINT = 3, IN_SINGLE = 10, IN_DOUBLE = 20;

  private CharSequence myBuffer;
  private int myEnd;
  private int myTokenStart;
  private int myTokenEnd;
  private int myState;
  /**
   * Set by token() for the following token; locateToken copies it into myState before lexing, so
   * myState belongs to the current token.
   */
  private int myNextState;
  private IElementType myTokenType;

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myEnd = endOffset;
    myTokenStart = myTokenEnd = startOffset;
    // The initial state goes to myNextState because locateToken takes myState from there.
    myNextState = initialState;
    locateToken();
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
  public void advance() {
    locateToken();
  }

  @NotNull
  @Override
  public CharSequence getBufferSequence() {
    return myBuffer;
  }

  @Override
  public int getBufferEnd() {
    return myEnd;
  }

  private void locateToken() {
    myTokenStart = myTokenEnd;
    myState = myNextState;
    if (myTokenStart >= myEnd) {
      // A null type tells callers that the range is used up.
      myTokenType = null;
      return;
    }
    // For example, state 23 gives block 3 (print) and quote 20, that is, a double-quoted string
    // inside "{{ }}".
    int block = myState % 10;
    int quote = myState - block;
    if (quote != 0) {
      lexString(block, quote == IN_SINGLE ? '\'' : '"');
    }
    else if (block == TEXT) {
      lexText();
    }
    else {
      lexCode(block);
    }
  }

  private void lexText() {
    int i = myTokenStart;
    if (startsWith(i, "{#")) {
      int close = indexOf(i + 2, "#}");
      // An unclosed comment runs to the end of the range; a closed one includes "#}", hence close
      // + 2.
      token(close < 0 ? myEnd : close + 2, TwigTokenTypes.COMMENT, TEXT);
      return;
    }
    if (startsWith(i, "{%")) {
      // A "-" right after the opener is part of the start token, so "{%-" is one token of 3 chars.
      token(i + (startsWith(i + 2, "-") ? 3 : 2), TwigTokenTypes.STATEMENT_BLOCK_START, TAG_START);
      return;
    }
    if (startsWith(i, "{{")) {
      token(i + (startsWith(i + 2, "-") ? 3 : 2), TwigTokenTypes.PRINT_BLOCK_START, PRINT);
      return;
    }
    while (i < myEnd && !startsWith(i, "{#") && !startsWith(i, "{%") && !startsWith(i, "{{")) i++;
    // This token is at least one char long, since an opener at i was ruled out above; the scan
    // stops before the next opener.
    token(i, TwigElementTypes.TEMPLATE_HTML_TEXT, TEXT);
  }

  private void lexCode(int block) {
    int i = myTokenStart;
    char c = myBuffer.charAt(i);
    // Only the first word can be a TAG_NAME; anything lexed at TAG_START moves on to TAG.
    // Whitespace keeps the block, so in "{%  if" the "if" is still the tag name.
    int after = block == TAG_START ? TAG : block;
    if (Character.isWhitespace(c)) {
      while (i < myEnd && Character.isWhitespace(myBuffer.charAt(i))) i++;
      token(i, TwigTokenTypes.WHITE_SPACE, block);
      return;
    }
    String close = block == PRINT ? "}}" : "%}";
    // Tried before the operator table, so in "-%}" the "-" closes the block instead of becoming
    // MINUS.
    if (startsWith(i, close) || startsWith(i, "-" + close)) {
      token(i + (c == '-' ? 3 : 2), block == PRINT ? TwigTokenTypes.PRINT_BLOCK_END : TwigTokenTypes.STATEMENT_BLOCK_END, TEXT);
      return;
    }
    // A block left open ends where the next one starts, so that the rest of the file is not taken into it.
    if (startsWith(i, "{%") || startsWith(i, "{{")) {
      // lexText finds the opener at myTokenStart and returns its start token with the new block's
      // state.
      lexText();
      return;
    }
    if (Character.isLetter(c) || c == '_') {
      while (i < myEnd && (Character.isLetterOrDigit(myBuffer.charAt(i)) || myBuffer.charAt(i) == '_')) i++;
      String word = myBuffer.subSequence(myTokenStart, i).toString();
      // In "{% if not x %}" this yields TAG_NAME "if" and later NOT for "not".
      token(i, block == TAG_START ? TwigTokenTypes.TAG_NAME : wordType(word), after);
      return;
    }
    if (Character.isDigit(c)) {
      // A dot joins the number only when a digit follows: "1.5" is one NUMBER, but "1..5" gives
      // NUMBER "1", RANGE "..", NUMBER "5".
      while (i < myEnd && (Character.isDigit(myBuffer.charAt(i)) ||
                           myBuffer.charAt(i) == '.' && i + 1 < myEnd && Character.isDigit(myBuffer.charAt(i + 1)))) i++;
      token(i, TwigTokenTypes.NUMBER, after);
      return;
    }
    if (c == '\'' || c == '"') {
      // Entering a string keeps the block: a double quote in a print block moves to 3 + 20 = 23.
      token(i + 1, c == '\'' ? TwigTokenTypes.SINGLE_QUOTE : TwigTokenTypes.DOUBLE_QUOTE, after + (c == '\'' ? IN_SINGLE : IN_DOUBLE));
      return;
    }
    // The two-char operators are listed before their one-char prefixes, so "<=" wins over "<" and
    // "**" over "*".
    for (Object[] op : OPERATORS) {
      String text = (String)op[0];
      if (startsWith(i, text)) {
        token(i + text.length(), (IElementType)op[1], after);
        return;
      }
    }
    // Any other char, such as "@", becomes a one-char BAD_CHARACTER.
    token(i + 1, TwigTokenTypes.BAD_CHARACTER, after);
  }

  private void lexString(int block, char quote) {
    int i = myTokenStart;
    if (myBuffer.charAt(i) == quote) {
      // The closing quote returns to the bare block, for example from 23 to 3. For an empty string
      // the closing quote comes directly, with no STRING_TEXT token.
      token(i + 1, quote == '\'' ? TwigTokenTypes.SINGLE_QUOTE : TwigTokenTypes.DOUBLE_QUOTE, block);
      return;
    }
    // A backslash skips the next char, so an escaped quote does not end the string; "%}" does not
    // end it either.
    while (i < myEnd && myBuffer.charAt(i) != quote) {
      i += myBuffer.charAt(i) == '\\' && i + 1 < myEnd ? 2 : 1;
    }
    // The state stays the same, so the next token is the closing quote. An unclosed string runs to
    // the end of the range.
    token(Math.min(i, myEnd), TwigTokenTypes.STRING_TEXT, myState);
  }

  private static final Object[][] OPERATORS = {
    {"==", TwigTokenTypes.EQ_EQ}, {"!=", TwigTokenTypes.NOT_EQ}, {"<=", TwigTokenTypes.LE}, {">=", TwigTokenTypes.GE},
    {"//", TwigTokenTypes.DIV_DIV}, {"**", TwigTokenTypes.POW}, {"..", TwigTokenTypes.RANGE},
    {"<", TwigTokenTypes.LT}, {">", TwigTokenTypes.GT}, {"=", TwigTokenTypes.EQ}, {"+", TwigTokenTypes.PLUS},
    {"-", TwigTokenTypes.MINUS}, {"~", TwigTokenTypes.CONCAT}, {"*", TwigTokenTypes.MUL}, {"/", TwigTokenTypes.DIV},
    {"%", TwigTokenTypes.MOD}, {"[", TwigTokenTypes.LBRACE_SQ}, {"]", TwigTokenTypes.RBRACE_SQ},
    {"(", TwigTokenTypes.LBRACE}, {")", TwigTokenTypes.RBRACE}, {"{", TwigTokenTypes.LBRACE_CURL},
    {"}", TwigTokenTypes.RBRACE_CURL}, {":", TwigTokenTypes.COLON}, {",", TwigTokenTypes.COMMA},
    {"|", TwigTokenTypes.FILTER}, {".", TwigTokenTypes.DOT}, {"?", TwigTokenTypes.QUESTION},
  };

  /**
   * Matching is case-sensitive, so "True" is an IDENTIFIER.
   */
  private static IElementType wordType(String word) {
    switch (word) {
      case "and": return TwigTokenTypes.AND;
      case "or": return TwigTokenTypes.OR;
      case "not": return TwigTokenTypes.NOT;
      case "in": return TwigTokenTypes.IN;
      case "is": return TwigTokenTypes.IS;
      case "true": case "false": return TwigTokenTypes.BOOLEAN;
      case "none": case "null": return TwigTokenTypes.NONE;
      default: return TwigTokenTypes.IDENTIFIER;
    }
  }

  private void token(int end, IElementType type, int nextState) {
    // Clamping keeps every token inside the range, even where an end was computed as close + 2 or
    // i + 3.
    myTokenEnd = Math.min(end, myEnd);
    myTokenType = type;
    myNextState = nextState;
  }

  private boolean startsWith(int offset, String s) {
    return CharArrayUtil.regionMatches(myBuffer, offset, myEnd, s);
  }

  private int indexOf(int from, String s) {
    // Returns the first offset where s fits before myEnd, or -1.
    for (int i = from; i + s.length() <= myEnd; i++) {
      if (startsWith(i, s)) return i;
    }
    return -1;
  }
}
