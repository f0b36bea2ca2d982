// Stand-in for the RegExp plugin's RegExpLexer: splits a regular expression into tokens. This small one knows
// groups, lookaround openers and "(?(" condition references; every other character is a CHARACTER token.
package org.intellij.lang.regexp;

import com.intellij.lexer.LexerBase;
import com.intellij.lexer.LookAheadLexer;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.EnumSet;

public class RegExpLexer extends LookAheadLexer {
  public RegExpLexer(EnumSet<RegExpCapability> capabilities) {
    super(new BaseLexer());
  }

  private static final class BaseLexer extends LexerBase {
    private CharSequence myBuffer = "";
    private int myStart;
    private int myEnd;
    private int myBufferEnd;
    private IElementType myType;

    @Override
    public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
      myBuffer = buffer;
      myEnd = startOffset;
      myBufferEnd = endOffset;
      advance();
    }

    @Override
    public int getState() {
      return 0;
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
      if (startsWith("(?<=")) { myType = RegExpTT.POS_LOOKBEHIND; myEnd = myStart + 4; }
      else if (startsWith("(?<!")) { myType = RegExpTT.NEG_LOOKBEHIND; myEnd = myStart + 4; }
      else if (startsWith("(?=")) { myType = RegExpTT.POS_LOOKAHEAD; myEnd = myStart + 3; }
      else if (startsWith("(?!")) { myType = RegExpTT.NEG_LOOKAHEAD; myEnd = myStart + 3; }
      else if (startsWith("(?(")) { myType = RegExpTT.PYTHON_COND_REF; myEnd = myStart + 3; }
      else if (startsWith("(")) { myType = RegExpTT.GROUP_BEGIN; myEnd = myStart + 1; }
      else if (startsWith(")")) { myType = RegExpTT.GROUP_END; myEnd = myStart + 1; }
      else if (startsWith("\\") && myStart + 1 < myBufferEnd) { myType = RegExpTT.CHARACTER; myEnd = myStart + 2; }
      else { myType = RegExpTT.CHARACTER; myEnd = myStart + 1; }
    }

    private boolean startsWith(String text) {
      return myStart + text.length() <= myBufferEnd && myBuffer.subSequence(myStart, myStart + text.length()).toString().equals(text);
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
