// Stand-in for the IDE platform's InlayInfo: the text of one inline hint and the offset it stands at.
package com.intellij.codeInsight.hints;

public class InlayInfo {
  private final String myText;
  private final int myOffset;

  public InlayInfo(String text, int offset) {
    myText = text;
    myOffset = offset;
  }

  public String getText() {
    return myText;
  }

  public int getOffset() {
    return myOffset;
  }
}
