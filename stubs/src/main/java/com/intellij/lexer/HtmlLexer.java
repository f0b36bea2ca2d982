// Stand-in for the IDE platform's HtmlLexer: splits HTML into whole start tags (from '<' to '>', quoted values and
// '<?...?>' inside skipped), end tags, comments, the raw text of script and style elements, and the text between them
// ('<?...?>' as a whole, so that the code of a template around the markup makes no tags).
package com.intellij.lexer;

import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.html.HTMLParserDefinition;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlElementType;

import org.jetbrains.annotations.NotNull;

public class HtmlLexer extends LexerBase {
  public static final IElementType START_TAG = new IElementType("HTML_START_TAG", HTMLLanguage.INSTANCE);
  public static final IElementType END_TAG = new IElementType("HTML_END_TAG", HTMLLanguage.INSTANCE);
  private CharSequence myBuffer;
  private String myText;
  private int myStart;
  private int myEnd;
  private int myBufferEnd;
  private IElementType myType;
  private String myRawTextEnd;

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    char[] chars = buffer.toString().toCharArray();
    for (int i = 0; i < chars.length; i++) chars[i] = Character.toLowerCase(chars[i]);
    myText = new String(chars);
    myBufferEnd = endOffset;
    myEnd = startOffset;
    myRawTextEnd = null;
    advance();
  }

  @Override
  public void advance() {
    myStart = myEnd;
    if (myStart >= myBufferEnd) {
      myType = null;
      return;
    }
    if (myRawTextEnd != null && !myText.startsWith(myRawTextEnd, myStart)) {
      myType = XmlElementType.HTML_RAW_TEXT;
      myEnd = end(myText.indexOf(myRawTextEnd, myStart), 0);
      return;
    }
    myRawTextEnd = null;
    boolean tag = myStart + 1 < myBufferEnd && Character.isLetter(myText.charAt(myStart + 1));
    boolean endTag = myText.startsWith("</", myStart) && myStart + 2 < myBufferEnd && Character.isLetter(myText.charAt(myStart + 2));
    if (myText.startsWith("<!--", myStart)) {
      myType = XmlElementType.XML_COMMENT;
      myEnd = end(myText.indexOf("-->", myStart + 4), 3);
    }
    else if (myText.startsWith("<?", myStart)) {
      myType = HTMLParserDefinition.HTML_TEXT;
      myEnd = end(myText.indexOf("?>", myStart + 2), 2);
    }
    else if (endTag || myText.charAt(myStart) == '<' && tag) {
      myType = endTag ? END_TAG : START_TAG;
      int i = myStart + 1;
      while (i < myBufferEnd && myText.charAt(i) != '>') {
        char c = myText.charAt(i);
        i = c == '"' || c == '\'' ? end(myText.indexOf(c, i + 1), 1) : myText.startsWith("<?", i) ? end(myText.indexOf("?>", i), 2) : i + 1;
      }
      myEnd = Math.min(i + 1, myBufferEnd);
      String name = myText.substring(myStart + 1, myEnd).split("[\\s/>]", 2)[0];
      if (!endTag && !myText.startsWith("/>", myEnd - 2) && (name.equals("script") || name.equals("style"))) myRawTextEnd = "</" + name;
    }
    else {
      myType = HTMLParserDefinition.HTML_TEXT;
      myEnd = end(myText.indexOf('<', myStart + 1), 0);
    }
  }

  /** The end of a token that ends where the text was found (plus its length), or at the buffer's end where it was not. */
  private int end(int found, int length) {
    return found < 0 || found >= myBufferEnd ? myBufferEnd : Math.min(found + length, myBufferEnd);
  }

  @Override
  public int getState() {
    return 0;
  }

  @Override
  public IElementType getTokenType() {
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
  public @NotNull CharSequence getBufferSequence() {
    return myBuffer;
  }

  @Override
  public int getBufferEnd() {
    return myBufferEnd;
  }
}
