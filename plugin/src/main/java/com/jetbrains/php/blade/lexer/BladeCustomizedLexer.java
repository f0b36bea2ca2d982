/*
 * Splits a Blade template into tokens lazily. locateToken builds one token, starting where the
 * previous one ended, only when a getter finds no pending type, and advance clears that type so
 * the next call moves on. Each token is lexed in myState, while matchers and handlers choose
 * myNextState for the following token. That state moves between template text, directives with
 * their parenthesized parameters, @php blocks and text blocks whose delimiters come from project
 * settings. Whether the text is PHP and which quote is open are tracked beside the state, and
 * getState and start pack and unpack all three as one int so lexing can resume mid-buffer.
 */
package com.jetbrains.php.blade.lexer;

import com.intellij.lexer.LexerBase;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.text.CharArrayUtil;
import com.jetbrains.php.blade.injection.BladeInjectionMappingService;
import com.jetbrains.php.blade.psi.BladeTokenSets;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.blade.psi.BladeTokenTypes.*;

public class BladeCustomizedLexer extends LexerBase {
  private final static Logger LOG = Logger.getInstance(BladeCustomizedLexer.class);
  
  protected CharSequence myBuffer;
  private int myBufferEnd;
  /**
   * State the current token was lexed in; it is copied from myNextState when that token is
   * located.
   */
  private State myState;
  /**
   * State for the next token, chosen by the handler or matcher that produced the current one.
   */
  private State myNextState;
  private IElementType myTokenType;
  protected int myTokenStart;
  private int myTokenEnd;
  /**
   * Set by a PHP opening tag and cleared by closing tags, directives and text block starts; it
   * picks PHP or HTML text type for plain characters.
   */
  private boolean inPhp;

  private enum State {
    YYINITIAL(0),
    TEXT_BLOCK(2),
    ESCAPED_TEXT_BLOCK(4),
    RAW_TEXT_BLOCK(6),
    AFTER_DIRECTIVE(8),
    IN_DIRECTIVE_PARAMETERS(10),
    AFTER_PHP_DIRECTIVE(12),
    PHP_BLOCK(14);

    private final int code;

    State(int code) {
      this.code = code;
    }

    /**
     * Linear search over the codes; an unknown code is logged and thrown, and initialCode is used
     * only in the message.
     */
    static State getByCode(int code, int initialCode) throws IllegalStateException {
      for (State state : State.values()) {
        if (code == state.code) {
          return state;
        }
      }
      LOG.error("Unexpected code " + code + ", initial code " + initialCode);
      throw new IllegalStateException("Unexpected code " + code + ", initial code " + initialCode);
    }

    public int getCode() {
      return code;
    }
  }

  private static final int IN_PHP_STATE_CONSTANT;
  private static final int CURRENT_QUOTE_SINGLE_STATE_CONSTANT;
  private static final int CURRENT_QUOTE_DOUBLE_STATE_CONSTANT;

  static {
    // State codes are 0..14, so IN_PHP is 15, single quote starts at 30 and double quote at 60.
    // The three ranges stay disjoint, so start() can peel the flags off again from highest to
    // lowest. For example, 4 + 15 + 30 = 49 decodes to ESCAPED_TEXT_BLOCK, in PHP, single quote.
    int maxCode = 0;
    for (State state : State.values()) {
      maxCode = Math.max(maxCode, state.code);
    }
    IN_PHP_STATE_CONSTANT = maxCode + 1;
    CURRENT_QUOTE_SINGLE_STATE_CONSTANT = IN_PHP_STATE_CONSTANT + maxCode + 1;
    CURRENT_QUOTE_DOUBLE_STATE_CONSTANT = CURRENT_QUOTE_SINGLE_STATE_CONSTANT + IN_PHP_STATE_CONSTANT + maxCode + 1;
  }

  /**
   * Nesting depth of parentheses inside directive parameters, reset to zero when the parameters
   * state is entered.
   */
  private int directiveParenCounter;
  /**
   * Quote character of the PHP string literal currently open, or null; while set, PHP open and
   * close tags are not recognised.
   */
  private Character currentQuote;
  /**
   * Tried in array order at every token in the initial state; the longest match wins.
   */
  private final Matcher[] myInitialMatchers;
  private final String myTextBlockEndDelimiter;
  private final String myRawTextBlockEndDelimiter;
  private final String myEscapedTextBlockEndDelimiter;

  /**
   * Reads all six delimiters from the project's BladeInjectionMappingService state, so each lexer
   * instance keeps the settings current when it was created.
   */
  public static BladeCustomizedLexer newInstance(@Nullable Project project) {
    BladeInjectionMappingService service = BladeInjectionMappingService.getInstance(project);
    BladeInjectionMappingService.BladeState state = service.getState();
    return new BladeCustomizedLexer(state.getTextBlockStart(), state.getTextBlockEnd(),
                                    state.getRawTextBlockStart(), state.getRawTextBlockEnd(),
                                    state.getEscapedTextBlockStart(), state.getEscapedTextBlockEnd());
  }

  private BladeCustomizedLexer(
    String textBlockStartDelimiter, String textBlockEndDelimiter,
    String rawTextBlockStartDelimiter, String rawTextBlockEndDelimiter,
    String escapedTextBlockStartDelimiter, String escapedTextBlockEndDelimiter
  ) {
    myTextBlockEndDelimiter = textBlockEndDelimiter;
    myRawTextBlockEndDelimiter = rawTextBlockEndDelimiter;
    myEscapedTextBlockEndDelimiter = escapedTextBlockEndDelimiter;

    List<Matcher> matchers = new ArrayList<>();
    matchers.add(new CommentMatcher());
    matchers.add(new PhpBeginningMatcher());
    matchers.add(new PhpFinalMatcher());
    matchers.add(new DirectiveMatcher());
    // Each text block matcher is inserted at index 0, so the final order is raw, escaped, text,
    // comment, PHP open, PHP close, directive; earlier matchers win ties.
    if (isMatcherReasonable(textBlockStartDelimiter, textBlockEndDelimiter)) {
      matchers.add(0, new TextBlockMatcher(textBlockStartDelimiter, TEXT_BLOCK_START, State.TEXT_BLOCK));
    }
    if (isMatcherReasonable(escapedTextBlockStartDelimiter, escapedTextBlockEndDelimiter)) {
      matchers.add(0, new TextBlockMatcher(escapedTextBlockStartDelimiter, ESCAPED_TEXT_BLOCK_START, State.ESCAPED_TEXT_BLOCK));
    }
    if (isMatcherReasonable(rawTextBlockStartDelimiter, rawTextBlockEndDelimiter)) {
      matchers.add(0, new TextBlockMatcher(rawTextBlockStartDelimiter, RAW_TEXT_BLOCK_START, State.RAW_TEXT_BLOCK));
    }

    myInitialMatchers = matchers.toArray(new Matcher[matchers.size()]);
  }

  private static boolean isMatcherReasonable(@Nullable String start, @Nullable String end) {
    return isDelimiterReasonable(start) && isDelimiterReasonable(end);
  }

  public static boolean isDelimiterReasonable(@Nullable String delimiter) {
    return !StringUtil.isEmptyOrSpaces(delimiter);
  }

  /**
   * The token is reset to an empty span at startOffset, so the first locateToken call begins
   * there.
   */
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myTokenType = null;
    myTokenStart = startOffset;
    myTokenEnd = startOffset;
    myBufferEnd = endOffset;

    int state = initialState;
    if (state >= CURRENT_QUOTE_DOUBLE_STATE_CONSTANT) {
      currentQuote = '"';
      state -= CURRENT_QUOTE_DOUBLE_STATE_CONSTANT;
    }
    else if (state >= CURRENT_QUOTE_SINGLE_STATE_CONSTANT) {
      currentQuote = '\'';
      state -= CURRENT_QUOTE_SINGLE_STATE_CONSTANT;
    }
    else {
      currentQuote = null;
    }

    if (state >= IN_PHP_STATE_CONSTANT) {
      inPhp = true;
      state -= IN_PHP_STATE_CONSTANT;
    }
    else {
      inPhp = false;
    }

    // A code left over after the flags are removed must equal some State code, or this throws. The
    // highest valid initial state is 14 + 15 + 60 = 89.
    myState = State.getByCode(state, initialState);
    myNextState = myState;
  }

  /**
   * Forces the current token to be lexed first, then packs myState (the state it was lexed in)
   * with the PHP and quote flags as they stand after it. For example, ESCAPED_TEXT_BLOCK in PHP
   * with a double quote gives 4 + 15 + 60 = 79.
   */
  public int getState() {
    if (myTokenType == null) {
      locateToken();
      if (myTokenStart < myBufferEnd) {
        LOG.assertTrue(myTokenType != null);
        LOG.assertTrue(myState != null);
      }
    }

    int state = myState.getCode();
    if (inPhp) {
      state += IN_PHP_STATE_CONSTANT;
    }

    if (currentQuote != null) {
      if (currentQuote == '\'') {
        state += CURRENT_QUOTE_SINGLE_STATE_CONSTANT;
      }
      else if (currentQuote == '"') {
        state += CURRENT_QUOTE_DOUBLE_STATE_CONSTANT;
      }
    }

    return state;
  }

  @Nullable
  public IElementType getTokenType() {
    if (myTokenType == null) locateToken();

    return myTokenType;
  }

  public int getTokenStart() {
    if (myTokenType == null) locateToken();

    return myTokenStart;
  }

  public int getTokenEnd() {
    if (myTokenType == null) locateToken();

    return myTokenEnd;
  }

  /**
   * The current token is located before it is discarded, so myTokenEnd has moved past it and the
   * next token starts there.
   */
  public void advance() {
    if (myTokenType == null) {
      locateToken();
    }
    myTokenType = null;
  }

  @NotNull
  public CharSequence getBufferSequence() {
    return myBuffer;
  }

  public int getBufferEnd() {
    return myBufferEnd;
  }

  /**
   * Idempotent: it does nothing while a token is pending, so side effects such as quote toggling
   * happen once per token. A null type at the buffer end signals that input is exhausted.
   */
  protected void locateToken() {
    if (myTokenType != null) return;
    myTokenStart = myTokenEnd;

    if (myTokenStart >= myBufferEnd) {
      myTokenType = null;
      return;
    }

    myState = myNextState;
    // A text block case whose end delimiter is blank falls through to the next case, ending at the
    // @php block, which looks for "@endphp".
    switch (myState) {
      case ESCAPED_TEXT_BLOCK:
        if (isDelimiterReasonable(myEscapedTextBlockEndDelimiter)) {
          matchInTextBlock(myEscapedTextBlockEndDelimiter, ESCAPED_TEXT_BLOCK_CONTENT, ESCAPED_TEXT_BLOCK_END); return;
        }
      case TEXT_BLOCK:
        if (isDelimiterReasonable(myTextBlockEndDelimiter)) {
          matchInTextBlock(myTextBlockEndDelimiter, TEXT_BLOCK_CONTENT, TEXT_BLOCK_END); return;
        }
      case RAW_TEXT_BLOCK:
        if (isDelimiterReasonable(myRawTextBlockEndDelimiter)) {
          matchInTextBlock(myRawTextBlockEndDelimiter, RAW_TEXT_BLOCK_CONTENT, RAW_TEXT_BLOCK_END); return;
        }
      case PHP_BLOCK:
        matchInTextBlock("@endphp", PHP_DIRECTIVE_CONTENT, ENDPHP_DIRECTIVE); return;
      case AFTER_PHP_DIRECTIVE:
      case AFTER_DIRECTIVE:
        if (handleAfterDirective()) return; break;
      case IN_DIRECTIVE_PARAMETERS:
        if (handleInDirectiveParameters()) return; break;
      case YYINITIAL:
        if (handleInitial()) return; break;
    }

    myTokenEnd = myTokenStart + 1;
    myTokenType = BAD_CHARACTER;
    myNextState = State.YYINITIAL;
  }

  /**
   * Every matcher returns its length or -1, and only a strictly positive length counts. Without a
   * match, a single character is emitted as PHP or HTML text.
   */
  private boolean handleInitial() {
    int bestLength = 0;
    Matcher bestMatcher = null;
    if (inPhp) {
      updateStringLiteralStatus();
    }
    for (Matcher matcher : myInitialMatchers) {
      int length = matcher.match();
      // Strict comparison keeps the earlier matcher on equal lengths. A comment such as "{{-- x
      // --}}" matches 11 characters, so it beats any start delimiter that shares its prefix.
      if (length > bestLength) {
        bestLength = length;
        bestMatcher = matcher;
      }
    }
    if (bestMatcher == null) {
      return setMatch(myTokenStart + 1, inPhp ? TEMPLATE_PHP_TEXT : TEMPLATE_HTML_TEXT);
    }
    else {
      // myTokenEnd must be set before apply, because the directive matcher reads the token text up
      // to it.
      myTokenEnd = myTokenStart + bestLength;
      bestMatcher.apply(bestLength);
      return true;
    }
  }

  /**
   * Runs before the matchers, so a quote at the token start opens or closes the literal before the
   * PHP tag matchers check currentQuote. A quote directly after a backslash is ignored, and a
   * quote of the other kind inside an open literal leaves it open.
   */
  private void updateStringLiteralStatus() {
    int offset = myTokenStart;
    char c = myBuffer.charAt(offset);
    if (c == '\'' || c == '"') {
      if (offset > 0 && '\\' == myBuffer.charAt(offset - 1)) {
        return;
      }
      if (currentQuote == null) {
        currentQuote = c;
      }
      else if (currentQuote == c) {
        currentQuote = null;
      }
    }
  }

  /**
   * For "((1 + 1 == 2))" this yields an opening brace, content "(", content "1 + 1 == 2", content
   * ")", then a closing brace that returns to the initial state.
   */
  private boolean handleInDirectiveParameters() {
    char c;
    int offset = myTokenStart;
    c = myBuffer.charAt(offset);
    if (c == '(') {
      directiveParenCounter++; // for example, for cases like "@if ((1 + 1 == 2))"
      if (directiveParenCounter == 1) return setMatch(offset + 1, DIRECTIVE_LBRACE);
      return setMatch(offset + 1, DIRECTIVE_PARAMETER_CONTENT);
    }
    if (c == ')') {
      directiveParenCounter--;
      // Using <= 0 also closes on a ")" seen first, which takes the counter from 0 to -1.
      if (directiveParenCounter <= 0) {
        myNextState = State.YYINITIAL;
        return setMatch(offset + 1, DIRECTIVE_RBRACE);
      }
      return setMatch(offset + 1, DIRECTIVE_PARAMETER_CONTENT);
    }

    // Any run of characters up to the next parenthesis or the buffer end becomes one content
    // token.
    do {
      offset++;
      if (offset >= myBufferEnd) break;
      c = myBuffer.charAt(offset);
    }
    while (!(c == '(' || c == ')'));
    return setMatch(offset, DIRECTIVE_PARAMETER_CONTENT);
  }

  private boolean handleAfterDirective() {
    char c;
    int offset = myTokenStart;
    do {
      c = myBuffer.charAt(offset);
      offset++;
    }
    while (offset < myBufferEnd && Character.isWhitespace(c));
    if (c == '(' || c == ')') {
      myNextState = State.IN_DIRECTIVE_PARAMETERS;
      directiveParenCounter = 0;
    }
    else {
      // After @php without parameters comes the block's PHP code, up to @endphp.
      myNextState = myState == State.AFTER_PHP_DIRECTIVE ? State.PHP_BLOCK : State.YYINITIAL;
    }
    // If the loop ended on whitespace at the buffer end, the token takes everything; otherwise it
    // stops before c. For "  (x)" the token is the two spaces. With no whitespace, it spans zero
    // characters and only switches state.
    return setMatch((offset == myBufferEnd && Character.isWhitespace(c)) ? offset : offset - 1, WHITESPACE);
  }

  /**
   * The end delimiter becomes its own token and returns to the initial state. Otherwise, content
   * runs up to the next occurrence of the delimiter or to the buffer end, and the block state is
   * kept for the next token.
   */
  private void matchInTextBlock(String endDelimiter, IElementType contentType, IElementType endType) {
    if (CharArrayUtil.regionMatches(myBuffer, myTokenStart, myBufferEnd, endDelimiter)) {
      setMatch(myTokenStart + endDelimiter.length(), endType);
      myNextState = State.YYINITIAL;
    }
    else {
      int offset;
      for (offset = myTokenStart + 1; offset < myBufferEnd; offset++) {
        if (CharArrayUtil.regionMatches(myBuffer, offset, myBufferEnd, endDelimiter)) {
          break;
        }
      }
      setMatch(offset, contentType);
    }
  }

  private boolean setMatch(int endOffset, IElementType tokenType) {
    myTokenEnd = endOffset;
    myTokenType = tokenType;
    return true;
  }

  private interface Matcher {
    int match();
    void apply(int length);
  }

  /**
   * Consumes a whole "{{--" ... "--}}" comment as one token; this is not suppressed inside PHP
   * string literals.
   */
  private class CommentMatcher implements Matcher {
    public int match() {
      int offset = myTokenStart;

      String startDelimiter = "{{--";
      String endDelimiter = "--}}";

      if (CharArrayUtil.regionMatches(myBuffer, offset, myBufferEnd, startDelimiter)) {
        offset += startDelimiter.length();

        char firstCharInSuffix = endDelimiter.charAt(0);

        while (offset < myBufferEnd) {
          char c = myBuffer.charAt(offset);
          // The full suffix is compared only at a '-' character, so most positions cost a single
          // char check.
          if (c == firstCharInSuffix) {
            if (CharArrayUtil.regionMatches(myBuffer, offset, myBufferEnd, endDelimiter)) {
              return offset + endDelimiter.length() - myTokenStart;
            }
          }
          offset++;
        }
        // An unclosed comment runs to the buffer end.
        return myBufferEnd - myTokenStart;
      }
      
      return -1;
    }

    public void apply(int length) {
      myTokenType = COMMENT;
    }
  }

  private class PhpBeginningMatcher implements Matcher {
    /**
     * The first match returns, so "<?=" is listed before "<?" and wins with length 3 instead of 2.
     */
    private final String parts[] = new String[]{"<?=", "<%=", "<?", "<%"};
    
    public int match() {
      if (currentQuote != null) return -1;
      for (String part : parts) {
        if (CharArrayUtil.regionMatches(myBuffer, myTokenStart, myBufferEnd, part)) {
          return part.length();
        }
      }
      return -1;
    }

    public void apply(int length) {
      inPhp = true;
      myTokenType = TEMPLATE_PHP_TEXT;
    }
  }

  private class PhpFinalMatcher implements Matcher {
    /**
     * Outside PHP, these sequences still form a token but are typed as HTML text and change no
     * flag.
     */
    @NonNls
    private final String parts[] = new String[]{"?>", "__halt_compiler();", "%>"};

    public int match() {
      if (currentQuote != null) return -1;
      for (String part : parts) {
        if (CharArrayUtil.regionMatches(myBuffer, myTokenStart, myBufferEnd, part)) {
          return part.length();
        }
      }
      return -1;
    }

    public void apply(int length) {
      if (inPhp) {
        inPhp = false;
        myTokenType = TEMPLATE_PHP_TEXT;
      }
      else {
        myTokenType = TEMPLATE_HTML_TEXT;
      }
    }
  }

  /**
   * Matches '@' followed by ASCII letters and hyphens; the length includes the '@', so a lone "@"
   * gives 1, and a run that reaches the buffer end takes all of it.
   */
  private class DirectiveMatcher implements Matcher {
    public int match() {
      int offset = myTokenStart;
      char c = myBuffer.charAt(offset);
      if (c != '@') return -1;

      do {
        offset++;
        if (offset >= myBufferEnd) return myBufferEnd - myTokenStart;
        c = myBuffer.charAt(offset);
      }
      while ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '-');

      return offset - myTokenStart;
    }

    public void apply(int length) {
      // Directives that BladeTokenSets ignores stay plain text and keep the PHP flag unchanged.
      String directiveText = myBuffer.subSequence(myTokenStart, myTokenEnd).toString();
      if (BladeTokenSets.shouldBeIgnored(directiveText)) {
        myTokenType = inPhp ? TEMPLATE_PHP_TEXT : TEMPLATE_HTML_TEXT;
        return;
      }

      inPhp = false;
      IElementType result = BladeTokenSets.getDirectiveType(directiveText);
      // Only PHP_DIRECTIVE leads to the state that can open a @php block; unknown names become
      // CUSTOM_DIRECTIVE but are still followed by the usual parameter handling.
      myNextState = result == PHP_DIRECTIVE ? State.AFTER_PHP_DIRECTIVE : State.AFTER_DIRECTIVE;
      myTokenType = (result == null) ? CUSTOM_DIRECTIVE : result;
    }
  }

  /**
   * Recognises a configured block start delimiter, leaves PHP mode and switches to the block state
   * whose end delimiter matchInTextBlock searches for.
   */
  private class TextBlockMatcher implements Matcher {
    private final String prefix;
    private final IElementType type;
    private final State newState;

    private TextBlockMatcher(String prefix, IElementType type,
                             State newState) {
      this.prefix = prefix;
      this.type = type;
      this.newState = newState;
    }

    public int match() {
      if (CharArrayUtil.regionMatches(myBuffer, myTokenStart, myBufferEnd, prefix)) {
        return prefix.length();
      }

      return -1;
    }

    public void apply(int length) {
      inPhp = false;
      myNextState = newState;
      myTokenType = type;
    }
  }
}
