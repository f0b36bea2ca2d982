// Stand-in for the Gherkin plug-in's GherkinLexer: splits a feature file (English keywords) line by line into keywords,
// the text after them, comments, tags, table rows, doc strings and white space.
package org.jetbrains.plugins.cucumber.psi;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class GherkinLexer extends LexerBase {
  /** The keywords that open a block, longest first, with their token types. */
  private static final Object[][] BLOCK_KEYWORDS = {
    {"Scenario Outline", GherkinTokenTypes.SCENARIO_OUTLINE_KEYWORD}, {"Scenario Template", GherkinTokenTypes.SCENARIO_OUTLINE_KEYWORD},
    {"Background", GherkinTokenTypes.BACKGROUND_KEYWORD}, {"Scenarios", GherkinTokenTypes.EXAMPLES_KEYWORD},
    {"Examples", GherkinTokenTypes.EXAMPLES_KEYWORD}, {"Scenario", GherkinTokenTypes.SCENARIO_KEYWORD},
    {"Example", GherkinTokenTypes.SCENARIO_KEYWORD}, {"Feature", GherkinTokenTypes.FEATURE_KEYWORD}};
  private static final String[] STEP_KEYWORDS = {"Given", "When", "Then", "And", "But", "*"};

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
    boolean inPystring = false;
    while (offset < endOffset) {
      int lineEnd = offset;
      while (lineEnd < endOffset && buffer.charAt(lineEnd) != '\n') lineEnd++;
      int text = offset;
      while (text < lineEnd && Character.isWhitespace(buffer.charAt(text))) text++;
      add(offset, text, TokenType.WHITE_SPACE);
      String line = buffer.subSequence(text, lineEnd).toString();
      if (inPystring || line.startsWith("\"\"\"")) {
        // A doc string runs from a line opening with """ to the next line that does (or ends on the line it opens).
        boolean closes = inPystring ? line.startsWith("\"\"\"") : line.length() > 3 && line.trim().endsWith("\"\"\"");
        inPystring = !closes;
        add(text, lineEnd, GherkinTokenTypes.PYSTRING);
      }
      else if (line.startsWith("#")) add(text, lineEnd, GherkinTokenTypes.COMMENT);
      else if (line.startsWith("@")) add(text, lineEnd, GherkinTokenTypes.TAG);
      else if (line.startsWith("|")) lexTableRow(text, lineEnd);
      else lexLine(text, lineEnd, line);
      int next = lineEnd < endOffset ? lineEnd + 1 : lineEnd;
      add(lineEnd, next, TokenType.WHITE_SPACE);
      offset = next;
    }
  }

  private void lexLine(int start, int end, String line) {
    for (Object[] keyword : BLOCK_KEYWORDS) {
      String name = (String)keyword[0];
      if (line.startsWith(name + ":")) {
        add(start, start + name.length(), (IElementType)keyword[1]);
        add(start + name.length(), start + name.length() + 1, GherkinTokenTypes.COLON);
        addText(start + name.length() + 1, end);
        return;
      }
    }
    for (String step : STEP_KEYWORDS) {
      if (line.startsWith(step + " ")) {
        add(start, start + step.length(), GherkinTokenTypes.STEP_KEYWORD);
        addText(start + step.length(), end);
        return;
      }
    }
    add(start, end, GherkinTokenTypes.TEXT);
  }

  /** A table row: its pipes, and between them each cell's text with the white space around it. */
  private void lexTableRow(int start, int end) {
    int cell = start;
    for (int i = start; i < end; i++) {
      if (myBuffer.charAt(i) != '|') continue;
      int text = cell, textEnd = i;
      while (text < textEnd && Character.isWhitespace(myBuffer.charAt(text))) text++;
      while (textEnd > text && Character.isWhitespace(myBuffer.charAt(textEnd - 1))) textEnd--;
      add(cell, text, TokenType.WHITE_SPACE);
      add(text, textEnd, GherkinTokenTypes.TABLE_CELL);
      add(textEnd, i, TokenType.WHITE_SPACE);
      add(i, i + 1, GherkinTokenTypes.PIPE);
      cell = i + 1;
    }
    add(cell, end, TokenType.WHITE_SPACE);
  }

  /** The text after a keyword: its leading white space, then the text. */
  private void addText(int start, int end) {
    int text = start;
    while (text < end && Character.isWhitespace(myBuffer.charAt(text))) text++;
    add(start, text, TokenType.WHITE_SPACE);
    add(text, end, GherkinTokenTypes.TEXT);
  }

  /** Adds a token; an empty one is left out, and white space next to white space joins it. */
  private void add(int start, int end, IElementType type) {
    if (start >= end) return;
    int last = myTokens.size() - 1;
    if (type == TokenType.WHITE_SPACE && last >= 0 && myTypes.get(last) == type && myTokens.get(last)[1] == start) {
      myTokens.get(last)[1] = end;
      return;
    }
    myTokens.add(new int[]{start, end});
    myTypes.add(type);
  }

  @Override
  public int getState() {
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
