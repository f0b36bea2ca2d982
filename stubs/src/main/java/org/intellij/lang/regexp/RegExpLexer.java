// Stand-in for the RegExp plugin's RegExpLexer: splits a regular expression into tokens: characters and escapes,
// predefined classes and properties, character classes with their ranges, groups of each kind (lookarounds, "(?("
// condition references), alternation, quantifiers and anchors; in comment mode (the x flag) white space and # comments.
package org.intellij.lang.regexp;

import com.intellij.lexer.LexerBase;
import com.intellij.lexer.LookAheadLexer;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExpLexer extends LookAheadLexer {
  /**
   * This stub reads only comment mode from the capabilities, while the plugin's lexer also shapes
   * its tokens by the others.
   */
  public RegExpLexer(EnumSet<RegExpCapability> capabilities) {
    super(new BaseLexer(capabilities.contains(RegExpCapability.COMMENT_MODE)));
  }

  private static final class BaseLexer extends LexerBase {
    private record Rule(Pattern pattern, IElementType type) {
      Rule(String regex, IElementType type) {
        this(Pattern.compile(regex, Pattern.DOTALL), type);
      }
    }

    /**
     * Here a whole quantifier such as {2,5}? is one QUANTIFIER token, while the plugin's lexer
     * splits it into braces, numbers, a comma and the trailing mark.
     */
    private static final Rule[] OUTSIDE = {
      new Rule("\\(\\?<=", RegExpTT.POS_LOOKBEHIND), new Rule("\\(\\?<!", RegExpTT.NEG_LOOKBEHIND),
      new Rule("\\(\\?=", RegExpTT.POS_LOOKAHEAD), new Rule("\\(\\?!", RegExpTT.NEG_LOOKAHEAD),
      new Rule("\\(\\?\\(", RegExpTT.PYTHON_COND_REF), new Rule("\\(\\?(P?<\\w+>|'\\w+')", RegExpTT.NAMED_GROUP),
      new Rule("\\(\\?[\\w^-]*[:>|]", RegExpTT.NON_CAPT_GROUP), new Rule("\\(\\?[\\w^-]*\\)", RegExpTT.SET_OPTIONS),
      new Rule("\\(\\?#[^)]*\\)", RegExpTT.COMMENT), new Rule("\\(", RegExpTT.GROUP_BEGIN), new Rule("\\)", RegExpTT.GROUP_END),
      new Rule("\\|", RegExpTT.UNION), new Rule("\\[\\^?", RegExpTT.CLASS_BEGIN),
      new Rule("([*+?]|\\{\\d+(,\\d*)?})[?+]?", RegExpTT.QUANTIFIER), new Rule("[$^]|\\\\[bBAzZG]", RegExpTT.BOUNDARY),
      new Rule("\\.", RegExpTT.CHAR_CLASS)};
    private static final Rule[] INSIDE = {
      new Rule("\\[:\\^?\\w+:]", RegExpTT.PROPERTY), new Rule("]", RegExpTT.CLASS_END), new Rule("-", RegExpTT.MINUS)};
    /** Escapes and characters, in and out of a class. */
    private static final Rule[] ANYWHERE = {
      new Rule("\\\\[dDwWsShHvV]", RegExpTT.CHAR_CLASS), new Rule("\\\\[pP](\\{[^}]*}|\\w)", RegExpTT.PROPERTY),
      new Rule("\\\\x(\\{\\p{XDigit}{0,8}}|\\p{XDigit}{0,2})|\\\\0[0-7]{0,2}|\\\\.?|.", RegExpTT.CHARACTER)};
    private static final Rule COMMENT = new Rule("\\s+|#[^\\n]*", RegExpTT.COMMENT);

    private final boolean myCommentMode;
    /** Where the body of the class being read starts (a "]" there is a character); -1 outside a class. */
    private int myClassStart = -1;
    private CharSequence myBuffer = "";
    private int myStart;
    private int myEnd;
    private int myBufferEnd;
    private IElementType myType;

    BaseLexer(boolean commentMode) {
      myCommentMode = commentMode;
    }

    @Override
    public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
      myBuffer = buffer;
      myEnd = startOffset;
      myBufferEnd = endOffset;
      myClassStart = initialState == 1 ? startOffset : -1;
      advance();
    }

    @Override
    public int getState() {
      return myClassStart < 0 ? 0 : 1;
    }

    @Override
    public @Nullable IElementType getTokenType() {
      return myType;
    }

    @Override
    public int getTokenStart() {
      return myStart;
    }

    @Override
    public int getTokenEnd() {
      return myEnd;
    }

    @Override
    public void advance() {
      myStart = myEnd;
      if (myStart >= myBufferEnd) {
        myType = null;
        return;
      }
      if (myClassStart < 0 && myCommentMode && match(COMMENT)) return;
      for (Rule rule : myClassStart < 0 ? OUTSIDE : INSIDE) {
        // a "]" first in a class is one of its characters
        if (match(rule) && (myType != RegExpTT.CLASS_END || myStart != myClassStart)) {
          myClassStart = myType == RegExpTT.CLASS_BEGIN ? myEnd : myType == RegExpTT.CLASS_END ? -1 : myClassStart;
          return;
        }
      }
      // Here every other escape, back references and hex or octal escapes too, is a CHARACTER
      // token, while the plugin's lexer gives them their own types.
      for (Rule rule : ANYWHERE) {
        if (match(rule)) return;
      }
    }

    private boolean match(Rule rule) {
      Matcher matcher = rule.pattern().matcher(myBuffer).region(myStart, myBufferEnd);
      if (!matcher.lookingAt()) return false;
      myType = rule.type();
      myEnd = matcher.end();
      return true;
    }

    @Override
    public @NotNull CharSequence getBufferSequence() {
      return myBuffer;
    }

    @Override
    public int getBufferEnd() {
      return myBufferEnd;
    }
  }
}
