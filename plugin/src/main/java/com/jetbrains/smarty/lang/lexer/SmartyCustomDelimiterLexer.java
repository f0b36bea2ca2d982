/*
 * Splits a Smarty template into tokens with a hand-written state machine whose whole state is one
 * int: a mode from TEXT to SINGLE_QUOTED_IN_BACK_QUOTED, plus the AFTER_ACCESSOR bit. start() sets
 * the buffer and lexes the first token. Each advance() begins where the last token ended, records
 * the state at that point for getState(), and dispatches on the mode to one lex method, which sets
 * the token end, type and next state through set(). Text mode looks for the left delimiter, and
 * the tag modes read words, numbers, operators and quotes until the right delimiter. The quoted
 * modes nest, so a back-quoted expression inside a double-quoted string returns to the string.
 */
package com.jetbrains.smarty.lang.lexer;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.text.CharArrayUtil;
import com.jetbrains.smarty.SmartyCompletionContributor;
import com.jetbrains.smarty.lang.SmartyElementTypes;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Smarty template lexer for any pair of tag delimiters. Text outside tags is TEMPLATE_HTML_TEXT;
 * {* ... *} is one COMMENT; a tag is START_TAG_START (or END_TAG_START for a closing tag), its
 * tokens and TAG_END. The first word of a tag is PREDEFINED_FUNCTION when it names a built-in
 * function. Quoted strings give their quotes and the STRING_LITERAL text between them; a
 * double-quoted string also gives $variables and `expressions` inside it as tokens. The text of
 * {literal} ... {/literal} is TEMPLATE_HTML_TEXT.
 */
public class SmartyCustomDelimiterLexer extends LexerBase {
  /**
   * Modes. All are below 16, so AFTER_ACCESSOR can be or-ed onto any of them and masked off again
   * in advance().
   */
  private static final int TEXT = 0;
  private static final int TAG_START = 1;
  private static final int TAG = 2;
  private static final int LITERAL_TAG = 3;
  private static final int LITERAL = 4;
  private static final int SINGLE_QUOTED = 5;
  private static final int DOUBLE_QUOTED = 6;
  private static final int DOUBLE_QUOTED_VARIABLE = 7;
  private static final int BACK_QUOTED = 8;
  private static final int END_TAG_NAME = 9;
  private static final int SINGLE_QUOTED_IN_BACK_QUOTED = 10;
  /** Added to a state after $, #, @, "." and "->": the next word is a name, never a keyword. */
  private static final int AFTER_ACCESSOR = 16;

  /**
   * Shared arrays. The getters below hand out clones, so a caller changing its copy leaves these
   * intact.
   */
  private static final String[] FOR_PROPERTIES = {"iteration", "first", "last", "total"};
  private static final String[] FOREACH_PROPERTIES = {"index", "iteration", "first", "last", "show", "total", "key"};

  private static final Map<String, IElementType> KEYWORDS = new HashMap<>();
  /**
   * Matches a whole test such as "is not div by" or "is even" at the start of the remaining text.
   * The \b makes "is oddity" fail, so such an "is" stays an IDENTIFIER.
   */
  private static final Pattern IS_TEST = Pattern.compile("is\\s+(not\\s+)?(div|even|odd)(\\s+by)?\\b");
  /**
   * Searched in order and the first match wins, so each longer operator comes before its prefixes
   * ("===" before "==" before "="). OPERATOR_TYPES is parallel by index and both arrays hold 38
   * entries. "<>" maps to NE like "!=", and ":" maps to DOT_DOT, which the parser reads as the
   * ternary separator.
   */
  private static final String[] OPERATORS = {"===", "!==", "==", "!=", "<>", ">=", "<=", "<<", ">>", "=>", "->", "++", "--",
    "&&", "||", "::", "=", ">", "<", "+", "-", "*", "/", "%", "!", "~", "|", "^", "&", ".", ",", ";", "?", ":", "(", ")", "[", "]"};
  private static final IElementType[] OPERATOR_TYPES = {SmartyTokenTypes.IDENTICAL, SmartyTokenTypes.NOT_IDENTICAL,
    SmartyTokenTypes.EQ_EQ, SmartyTokenTypes.NE, SmartyTokenTypes.NE, SmartyTokenTypes.GE, SmartyTokenTypes.LE,
    SmartyTokenTypes.L_SHIFT, SmartyTokenTypes.R_SHIFT, SmartyTokenTypes.ARRAY_ASSIGNMENT, SmartyTokenTypes.ARROW,
    SmartyTokenTypes.PLUS_PLUS, SmartyTokenTypes.MINUS_MINUS, SmartyTokenTypes.AND_AND, SmartyTokenTypes.OR_OR,
    SmartyTokenTypes.COLON_COLON, SmartyTokenTypes.EQ, SmartyTokenTypes.GT, SmartyTokenTypes.LT, SmartyTokenTypes.ADD,
    SmartyTokenTypes.SUB, SmartyTokenTypes.MUL, SmartyTokenTypes.DIV, SmartyTokenTypes.MOD, SmartyTokenTypes.NOT,
    SmartyTokenTypes.BIT_NOT, SmartyTokenTypes.OR, SmartyTokenTypes.XOR, SmartyTokenTypes.AND, SmartyTokenTypes.DOT,
    SmartyTokenTypes.COMMA, SmartyTokenTypes.SEMICOLON, SmartyTokenTypes.QUESTION, SmartyTokenTypes.DOT_DOT,
    SmartyTokenTypes.L_PAR, SmartyTokenTypes.R_PAR, SmartyTokenTypes.L_BRACKET, SmartyTokenTypes.R_BRACKET};

  static {
    // Looked up with the lowercased word, so "EQ" or "True" is a keyword too. Both "true" and
    // "false" give BOOLEAN_VALUE.
    KEYWORDS.put("eq", SmartyTokenTypes.EQ_KEYWORD);
    KEYWORDS.put("ne", SmartyTokenTypes.NE_KEYWORD);
    KEYWORDS.put("neq", SmartyTokenTypes.NEQ_KEYWORD);
    KEYWORDS.put("gt", SmartyTokenTypes.GT_KEYWORD);
    KEYWORDS.put("lt", SmartyTokenTypes.LT_KEYWORD);
    KEYWORDS.put("ge", SmartyTokenTypes.GE_KEYWORD);
    KEYWORDS.put("gte", SmartyTokenTypes.GTE_KEYWORD);
    KEYWORDS.put("le", SmartyTokenTypes.LE_KEYWORD);
    KEYWORDS.put("lte", SmartyTokenTypes.LTE_KEYWORD);
    KEYWORDS.put("mod", SmartyTokenTypes.MOD_KEYWORD);
    KEYWORDS.put("not", SmartyTokenTypes.NOT_KEYWORD);
    KEYWORDS.put("and", SmartyTokenTypes.AND_KEYWORD);
    KEYWORDS.put("or", SmartyTokenTypes.OR_KEYWORD);
    KEYWORDS.put("xor", SmartyTokenTypes.XOR_KEYWORD);
    KEYWORDS.put("to", SmartyTokenTypes.TO_KEYWORD);
    KEYWORDS.put("as", SmartyTokenTypes.AS_KEYWORD);
    KEYWORDS.put("true", SmartyTokenTypes.BOOLEAN_VALUE);
    KEYWORDS.put("false", SmartyTokenTypes.BOOLEAN_VALUE);
  }

  private final String myLeft;
  private final String myRight;
  private final boolean mySmarty3Whitespaces;

  /**
   * myState is the state for the next token, and myStateAtStart is the state the current token
   * began in, which getState() reports.
   */
  private CharSequence myBuffer = "";
  private int myBufferEnd;
  private int myTokenStart;
  private int myTokenEnd;
  private IElementType myTokenType;
  private int myStateAtStart;
  private int myState;

  public SmartyCustomDelimiterLexer(@NotNull String leftDelimiter, @NotNull String rightDelimiter) {
    this(leftDelimiter, rightDelimiter, true);
  }

  /**
   * With smarty3Whitespaces a left delimiter followed by whitespace opens no tag (as Smarty 3 reads
   * "{ " in inline scripts and styles).
   */
  public SmartyCustomDelimiterLexer(@NotNull String leftDelimiter, @NotNull String rightDelimiter, boolean smarty3Whitespaces) {
    myLeft = leftDelimiter;
    myRight = rightDelimiter;
    mySmarty3Whitespaces = smarty3Whitespaces;
  }

  /** The properties a {for} loop variable has after "@". */
  public static String[] getForProperties() {
    return FOR_PROPERTIES.clone();
  }

  /** The properties a {foreach} loop variable has after "@". */
  public static String[] getForeachProperties() {
    return FOREACH_PROPERTIES.clone();
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myBufferEnd = endOffset;
    // advance() starts each token at the previous end, so this makes the first token begin at
    // startOffset. initialState may carry the AFTER_ACCESSOR bit, as getState() can return it.
    myTokenEnd = startOffset;
    myState = initialState;
    // Lexes the first token at once, so getTokenType() is valid right after start().
    advance();
  }

  @Override
  public int getState() {
    return myStateAtStart;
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

  @NotNull
  @Override
  public CharSequence getBufferSequence() {
    return myBuffer;
  }

  @Override
  public int getBufferEnd() {
    return myBufferEnd;
  }

  @Override
  public void advance() {
    myTokenStart = myTokenEnd;
    myStateAtStart = myState;
    if (myTokenStart >= myBufferEnd) {
      // A null type ends lexing. The state at this point has already been recorded for getState().
      myTokenType = null;
      return;
    }
    // The accessor bit only changes how lexTag reads words and numbers, so dispatch uses the bare
    // mode. TAG_START, TAG, LITERAL_TAG, BACK_QUOTED and END_TAG_NAME all fall to lexTag.
    int mode = myState & ~AFTER_ACCESSOR;
    switch (mode) {
      case LITERAL -> lexLiteral();
      case SINGLE_QUOTED, SINGLE_QUOTED_IN_BACK_QUOTED -> lexSingleQuoted();
      case DOUBLE_QUOTED -> lexDoubleQuoted();
      case DOUBLE_QUOTED_VARIABLE -> {
        // After a "$" in a double-quoted string only one name is read before the string resumes.
        // So "$user.name" inside quotes gives IDENTIFIER "user", then STRING_LITERAL ".name". With
        // no name here, the text is lexed as string content.
        myTokenEnd = identifierEnd(myTokenStart);
        if (myTokenEnd == myTokenStart) lexDoubleQuoted();
        else set(SmartyTokenTypes.IDENTIFIER, DOUBLE_QUOTED);
      }
      case TEXT -> lexText();
      default -> lexTag(mode);
    }
  }

  private void set(IElementType type, int nextState) {
    myTokenType = type;
    myState = nextState;
  }

  private boolean at(int offset, String s) {
    return CharArrayUtil.regionMatches(myBuffer, offset, myBufferEnd, s);
  }

  private int indexOf(String s, int from) {
    // The loop bound keeps a match from running past myBufferEnd. Returns -1 when s is absent.
    for (int i = from; i + s.length() <= myBufferEnd; i++) {
      if (at(i, s)) return i;
    }
    return -1;
  }

  private boolean opensTag(int offset) {
    if (!at(offset, myLeft)) return false;
    int next = offset + myLeft.length();
    // Under the Smarty 3 rule "{ " stays text, but a "{" at the very end of the buffer still opens
    // a tag.
    return !mySmarty3Whitespaces || next >= myBufferEnd || !Character.isWhitespace(myBuffer.charAt(next));
  }

  private void lexText() {
    int offset = myTokenStart;
    if (opensTag(offset)) {
      // "{*" starts a comment that ends after "*" plus the right delimiter. For "{* x *}" the
      // search from offset 2 finds "*}" at 5, so the token ends at 5 + 1 + 1 = 7. An unclosed
      // comment runs to the end of the buffer.
      if (at(offset + myLeft.length(), "*")) {
        int end = indexOf("*" + myRight, offset + myLeft.length() + 1);
        myTokenEnd = end < 0 ? myBufferEnd : end + 1 + myRight.length();
        set(SmartyTokenTypes.COMMENT, TEXT);
      }
      else if (at(offset + myLeft.length(), "/")) {
        // The token covers the delimiter and the slash, so the tag name is then lexed in
        // END_TAG_NAME mode.
        myTokenEnd = offset + myLeft.length() + 1;
        set(SmartyTokenTypes.END_TAG_START, END_TAG_NAME);
      }
      else {
        myTokenEnd = offset + myLeft.length();
        set(SmartyTokenTypes.START_TAG_START, TAG_START);
      }
      return;
    }
    // The character at offset does not open a tag, so at least one character is taken. The run
    // stops before the next opening delimiter.
    int end = offset + 1;
    while (end < myBufferEnd && !opensTag(end)) end++;
    myTokenEnd = end;
    set(SmartyElementTypes.TEMPLATE_HTML_TEXT, TEXT);
  }

  private void lexLiteral() {
    // Only "{/literal" ends the block, so other tags inside stay text. No whitespace rule applies
    // here.
    int end = indexOf(myLeft + "/literal", myTokenStart);
    if (end == myTokenStart) {
      // At the closing tag, END_TAG_START covers the delimiter and "/". END_TAG_NAME mode then
      // reads "literal", and its TAG_END returns to TEXT.
      myTokenEnd = end + myLeft.length() + 1;
      set(SmartyTokenTypes.END_TAG_START, END_TAG_NAME);
      return;
    }
    myTokenEnd = end < 0 ? myBufferEnd : end;
    set(SmartyElementTypes.TEMPLATE_HTML_TEXT, LITERAL);
  }

  private void lexSingleQuoted() {
    char c = myBuffer.charAt(myTokenStart);
    if (c == '\'') {
      myTokenEnd = myTokenStart + 1;
      set(SmartyTokenTypes.SINGLE_QUOTE, myState == SINGLE_QUOTED_IN_BACK_QUOTED ? BACK_QUOTED : TAG);
      return;
    }
    int end = myTokenStart;
    while (end < myBufferEnd && myBuffer.charAt(end) != '\'') end += myBuffer.charAt(end) == '\\' && end + 1 < myBufferEnd ? 2 : 1;
    myTokenEnd = Math.min(end, myBufferEnd);
    set(SmartyTokenTypes.STRING_LITERAL, myState);
  }

  private void lexDoubleQuoted() {
    int offset = myTokenStart;
    char c = myBuffer.charAt(offset);
    myTokenEnd = offset + 1;
    // Each quote, backquote and "$name" start inside a double-quoted string is its own
    // one-character token. "`" switches to BACK_QUOTED, an expression mode of lexTag that comes
    // back here on the next "`".
    if (c == '"') {
      set(SmartyTokenTypes.DOUBLE_QUOTE, TAG);
      return;
    }
    if (c == '`') {
      set(SmartyTokenTypes.BACK_QUOTE, BACK_QUOTED);
      return;
    }
    if (c == '$' && identifierEnd(offset + 1) > offset + 1) {
      set(SmartyTokenTypes.DOLLAR, DOUBLE_QUOTED_VARIABLE);
      return;
    }
    // Content runs to the next '"', '`' or "$" followed by a name, and a "$" with no name after it
    // stays content. "Hi $name!" gives STRING_LITERAL "Hi ", DOLLAR, IDENTIFIER "name",
    // STRING_LITERAL "!".
    int end = offset;
    while (end < myBufferEnd) {
      char ch = myBuffer.charAt(end);
      if (ch == '"' || ch == '`' || (ch == '$' && end > offset && identifierEnd(end + 1) > end + 1)) break;
      end += ch == '\\' && end + 1 < myBufferEnd ? 2 : 1;
    }
    myTokenEnd = Math.min(end, myBufferEnd);
    set(SmartyTokenTypes.STRING_LITERAL, DOUBLE_QUOTED);
  }

  private int identifierEnd(int offset) {
    // A name starts with a letter or "_" and goes on with letters, digits or "_". With no name the
    // result equals offset, which callers test for.
    int end = offset;
    if (end < myBufferEnd && (Character.isLetter(myBuffer.charAt(end)) || myBuffer.charAt(end) == '_')) {
      while (end < myBufferEnd && (Character.isLetterOrDigit(myBuffer.charAt(end)) || myBuffer.charAt(end) == '_')) end++;
    }
    return end;
  }

  /** One token inside a tag; mode is TAG_START or END_TAG_NAME (first word), TAG, LITERAL_TAG or BACK_QUOTED. */
  private void lexTag(int mode) {
    int offset = myTokenStart;
    boolean afterAccessor = (myState & AFTER_ACCESSOR) != 0;
    // The first word of a tag is read in TAG_START or END_TAG_NAME, and the tokens after it in
    // TAG. LITERAL_TAG and BACK_QUOTED keep their own mode.
    int next = mode == TAG_START || mode == END_TAG_NAME ? TAG : mode;
    char c = myBuffer.charAt(offset);
    // In BACK_QUOTED the right delimiter does not end the tag. Only "`" leaves it, back to the
    // double-quoted string.
    if (mode == BACK_QUOTED && c == '`') {
      myTokenEnd = offset + 1;
      set(SmartyTokenTypes.BACK_QUOTE, DOUBLE_QUOTED);
      return;
    }
    // Checked before operators, so the right delimiter wins over any operator it begins with. The
    // accessor bit is dropped here. After {literal} the next mode is LITERAL.
    if (mode != BACK_QUOTED && at(offset, myRight)) {
      myTokenEnd = offset + myRight.length();
      set(SmartyTokenTypes.TAG_END, mode == LITERAL_TAG ? LITERAL : TEXT);
      return;
    }
    if (Character.isWhitespace(c)) {
      int end = offset + 1;
      while (end < myBufferEnd && Character.isWhitespace(myBuffer.charAt(end)) && !at(end, myRight)) end++;
      myTokenEnd = end;
      set(SmartyTokenTypes.WHITE_SPACE, myState);
      return;
    }
    myTokenEnd = offset + 1;
    switch (c) {
      // "$", "#" and "@" set the accessor bit, so the following word is an IDENTIFIER rather than
      // a keyword or function: in "$to", "to" is not TO_KEYWORD.
      case '$' -> { set(SmartyTokenTypes.DOLLAR, next | AFTER_ACCESSOR); return; }
      case '#' -> { set(SmartyTokenTypes.SHARP, next | AFTER_ACCESSOR); return; }
      case '@' -> { set(SmartyTokenTypes.SILENCE, next | AFTER_ACCESSOR); return; }
      // Quotes don't use next. The string mode returns to TAG, or to BACK_QUOTED for a
      // single-quoted string inside backquotes, when the string closes.
      case '\'' -> { set(SmartyTokenTypes.SINGLE_QUOTE, mode == BACK_QUOTED ? SINGLE_QUOTED_IN_BACK_QUOTED : SINGLE_QUOTED); return; }
      case '"' -> { set(SmartyTokenTypes.DOUBLE_QUOTE, DOUBLE_QUOTED); return; }
      default -> { }
    }
    if (Character.isDigit(c)) {
      int end = offset + 1;
      while (end < myBufferEnd && Character.isDigit(myBuffer.charAt(end))) end++;
      // A fraction is read only when "." is followed by a digit and no accessor came before, so
      // "3.14" is one number. In "$a.0.1" the "0" after the dot ends before ".", which then lexes
      // as DOT.
      if (!afterAccessor && end + 1 < myBufferEnd && myBuffer.charAt(end) == '.' && Character.isDigit(myBuffer.charAt(end + 1))) {
        end += 2;
        while (end < myBufferEnd && Character.isDigit(myBuffer.charAt(end))) end++;
      }
      myTokenEnd = end;
      set(SmartyTokenTypes.NUMERIC_LITERAL, next);
      return;
    }
    int end = identifierEnd(offset);
    if (end > offset) {
      myTokenEnd = end;
      String word = myBuffer.subSequence(offset, end).toString();
      if (afterAccessor) {
        set(SmartyTokenTypes.IDENTIFIER, next);
      }
      else if ((mode == TAG_START || mode == END_TAG_NAME) && SmartyCompletionContributor.isPredefinedFunction(word)) {
        set(SmartyTokenTypes.PREDEFINED_FUNCTION, mode == TAG_START && "literal".equals(word) && at(end, myRight) ? LITERAL_TAG : next);
      }
      else if ("is".equals(word)) {
        // Matching over the rest of the buffer lets one token cover "is not even by". "is even by
        // 3" gives IS_EVEN_BY, with the token ending after "by". Without a match, "is" is an
        // IDENTIFIER.
        Matcher matcher = IS_TEST.matcher(myBuffer.subSequence(offset, myBufferEnd));
        if (matcher.lookingAt()) {
          myTokenEnd = offset + matcher.end();
          set(isTest(matcher.group(1) != null, matcher.group(2), matcher.group(3) != null), next);
        }
        else {
          set(SmartyTokenTypes.IDENTIFIER, next);
        }
      }
      else {
        IElementType keyword = KEYWORDS.get(word.toLowerCase());
        set(keyword != null ? keyword : SmartyTokenTypes.IDENTIFIER, next);
      }
      return;
    }
    for (int i = 0; i < OPERATORS.length; i++) {
      if (at(offset, OPERATORS[i])) {
        myTokenEnd = offset + OPERATORS[i].length();
        IElementType type = OPERATOR_TYPES[i];
        set(type, type == SmartyTokenTypes.DOT || type == SmartyTokenTypes.ARROW || type == SmartyTokenTypes.COLON_COLON
                  ? next | AFTER_ACCESSOR : next);
        return;
      }
    }
    set(SmartyTokenTypes.BAD_CHARACTER, next);
  }

  /**
   * The regex lets only div, even or odd through, so the last case is odd. "div" gives a DIV_BY
   * type with or without "by".
   */
  private static IElementType isTest(boolean not, String kind, boolean by) {
    if ("div".equals(kind)) return not ? SmartyTokenTypes.IS_NOT_DIV_BY : SmartyTokenTypes.IS_DIV_BY;
    if ("even".equals(kind)) {
      if (by) return not ? SmartyTokenTypes.IS_NOT_EVEN_BY : SmartyTokenTypes.IS_EVEN_BY;
      return not ? SmartyTokenTypes.IS_NOT_EVEN : SmartyTokenTypes.IS_EVEN;
    }
    if (by) return not ? SmartyTokenTypes.IS_NOT_ODD_BY : SmartyTokenTypes.IS_ODD_BY;
    return not ? SmartyTokenTypes.IS_NOT_ODD : SmartyTokenTypes.IS_ODD;
  }
}
