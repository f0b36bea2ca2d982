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

  public boolean isToReformat() {
    return myToReformat;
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

  private boolean myToIndent = true;
  private boolean myToShortenLongNames = true;

  /** Inserts the current value of a variable defined earlier. */
  public void addVariableSegment(String name) {
    myText.append('$').append(name).append('$');
  }

  public void setToIndent(boolean toIndent) {
    myToIndent = toIndent;
  }

  public void setToShortenLongNames(boolean toShortenLongNames) {
    myToShortenLongNames = toShortenLongNames;
  }

  private final java.util.List<String> myVariables = new java.util.ArrayList<>();

  /** A variable the user fills in: its value comes from expression, else from defaultValue. */
  public void addVariable(String name, Expression expression, Expression defaultValue, boolean isAlwaysStopAt) {
    myVariables.add(name);
    myText.append('$').append(name).append('$');
  }

  public void addVariable(String name, Expression defaultValue, boolean isAlwaysStopAt) {
    addVariable(name, defaultValue, defaultValue, isAlwaysStopAt);
  }

  public java.util.List<String> getVariableNames() {
    return myVariables;
  }
}
