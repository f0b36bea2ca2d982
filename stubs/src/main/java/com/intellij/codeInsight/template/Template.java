// Stand-in for the IDE platform's live Template: text segments and the caret's end position.
package com.intellij.codeInsight.template;

public class Template {
  private final StringBuilder myText = new StringBuilder();
  private int myEndOffset = -1;
  private boolean myToReformat;

  public void addTextSegment(String text) {
    myText.append(text);
  }

  public void addEndVariable() {
    myEndOffset = myText.length();
  }

  public void setToReformat(boolean toReformat) {
    myToReformat = toReformat;
  }

  /** The abbreviation the template is called by; templates made here have none. */
  public String getKey() {
    return "";
  }

  public String getTemplateText() {
    return myText.toString();
  }

  public int getEndOffset() {
    return myEndOffset;
  }
}
