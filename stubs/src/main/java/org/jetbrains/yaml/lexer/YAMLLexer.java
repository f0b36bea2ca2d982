// Stand-in for the YAML plug-in's lexer: the scalars (keys and values) of the text as snakeyaml finds them, and between
// them white space, comments and single punctuation characters.
package org.jetbrains.yaml.lexer;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.yaml.YAMLElementTypes;
import org.jetbrains.yaml.parser.YAMLNodes;

import java.util.ArrayList;
import java.util.List;

public class YAMLLexer extends LexerBase {
  private CharSequence myBuffer;
  private int myEnd;
  private final List<int[]> myTokens = new ArrayList<>();
  private final List<IElementType> myTypes = new ArrayList<>();
  private int myIndex;

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myEnd = endOffset;
    myTokens.clear();
    myTypes.clear();
    myIndex = 0;
    int offset = startOffset;
    // Unlike the plug-in's lexer, which tokenizes any text, this takes its scalars from snakeyaml,
    // so unreadable YAML yields only white space, comment and punctuation tokens.
    for (int[] scalar : YAMLNodes.scalarRanges(YAMLNodes.documents(buffer.subSequence(startOffset, endOffset)))) {
      int start = startOffset + scalar[0];
      if (start < offset) continue;
      gap(offset, start);
      add(start, startOffset + scalar[1], YAMLElementTypes.SCALAR_TEXT);
      offset = startOffset + scalar[1];
    }
    gap(offset, endOffset);
  }

  /** The text between scalars: white space runs, comments to the line's end, and single other characters. */
  private void gap(int start, int end) {
    int offset = start;
    while (offset < end) {
      char c = myBuffer.charAt(offset);
      int next = offset + 1;
      IElementType type = YAMLElementTypes.PUNCTUATION;
      if (Character.isWhitespace(c)) {
        while (next < end && Character.isWhitespace(myBuffer.charAt(next))) next++;
        type = TokenType.WHITE_SPACE;
      }
      else if (c == '#') {
        while (next < end && myBuffer.charAt(next) != '\n') next++;
        type = YAMLElementTypes.COMMENT;
      }
      add(offset, next, type);
      offset = next;
    }
  }

  private void add(int start, int end, IElementType type) {
    myTokens.add(new int[]{start, end});
    myTypes.add(type);
  }

  @Override
  public int getState() {
    // Always 0, and start ignores initialState, unlike the plug-in's stateful lexer.
    return 0;
  }

  @Override
  public IElementType getTokenType() {
    return myIndex < myTypes.size() ? myTypes.get(myIndex) : null;
  }

  @Override
  public int getTokenStart() {
    return myIndex < myTokens.size() ? myTokens.get(myIndex)[0] : myEnd;
  }

  @Override
  public int getTokenEnd() {
    return myIndex < myTokens.size() ? myTokens.get(myIndex)[1] : myEnd;
  }

  @Override
  public void advance() {
    myIndex++;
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
